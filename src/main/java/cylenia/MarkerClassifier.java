/*
 * Classifies the label at the start of a line into a numeric type. When not continuing, the types
 * are Chinese numeral, Arabic numeral, parenthesised or circled numeral, and answer keyword; when
 * continuing, they are cause keyword and consequence keyword. A label matches a list if it equals
 * one entry or if every character is an entry. The parenthesised list additionally requires an
 * opening bracket and removes it first.
 */
package cylenia;

import edu.zenveza.Common.Utils.String.CommonStringUtils;

public final class MarkerClassifier {

  private static String[] CN_NUMERALS = new String[]{"一", "二", "三", "四", "五", "六", "七", "八", "九", "零"};

  private static String[] ARABIC_NUMERALS = new String[]{"1", "2", "3", "4", "5", "6", "7", "8", "9", "0"};

  private static String[] PAREN_NUMERALS = new String[]{"(", ")", "\\textcircled{", "}", "1", "2", "3", "4", "5", "6", "7", "8", "9", "0"};

  private static String[] CIRCLED_NUMERALS = new String[]{"\\textcircled{", "}", "1", "2", "3", "4", "5", "6", "7", "8", "9", "0"};

  private static String[] ANSWER_MARKERS = new String[]{"答", "证明", "求解", "解", "【解答】解", "【解答】证明"};

  private static String[] CAUSE_MARKERS = new String[]{"∵", "又∵", "因为", "已知", "如果", "若", "\\because", "又\\because"};

  private static String[] CONSEQUENCE_MARKERS = new String[]{ "∴", "所以", "那么", "则","\\therefore"};

  private static int TYPE_NONE = -1;
  private static int TYPE_CN_NUMERAL = 1;
  private static int TYPE_ARABIC_NUMERAL = 2;
  private static int TYPE_PAREN_NUMERAL = 3;
  public static int TYPE_ANSWER = 5;
  private static int TYPE_CAUSE = 7;
  private static int TYPE_CONSEQUENCE = 8;

  /**
   * Returns -1 for null, empty or unmatched labels. Lists are tried in the order written, so a
   * label that fits several lists gets the earliest type.
   */
  public final int classify(String marker, boolean continueset) {
    int ret = TYPE_NONE;
    if (marker == null || marker.length() == 0) {
      return ret;
    }
    marker = CommonStringUtils.skipSpace(marker);
    // Categorize
    if (!continueset) {
      if (matchesSequence(marker, CN_NUMERALS)) {
        ret = TYPE_CN_NUMERAL;
      } else if (matchesSequence(marker, ARABIC_NUMERALS)) {
        ret = TYPE_ARABIC_NUMERAL;
      } else if (matchesSequence(marker, PAREN_NUMERALS)) {
        ret = TYPE_PAREN_NUMERAL;
      } else if (matchesSequence(marker, ANSWER_MARKERS)) {
        ret = TYPE_ANSWER;
      }
    }
    else
    {
      if (matchesSequence(marker, CAUSE_MARKERS)) {
        ret = TYPE_CAUSE;
      } else if (matchesSequence(marker, CONSEQUENCE_MARKERS)) {
        ret = TYPE_CONSEQUENCE;
      }
    }
    return ret;
  }
  private boolean matchesSequence(String marker, String[] seq) {
    boolean inCircle = false;
    // The parenthesised list is recognised by its first two entries. The label must start with "("
    // or a full-width "（", or be longer than the 13 characters of "\textcircled{", and that opener
    // is cut off. For "(3)", the remainder "3)" passes because "3" and ")" are both entries.
    if (seq.length > 2 && seq[0].equals("(") && seq[1].equals(")")) {
      if (marker.length() < 2) {
        inCircle = false;
      } else {
        String leftPar = marker.substring(0, 1);
        if (leftPar.equals("(") || leftPar.equals("（") || marker.length() > 13 && marker.substring(0,13).equals("\\textcircled{")) {
          inCircle = true;
        }
      }
      if (!inCircle) {
        return false;
      }
      // trim marker
      if (marker.contains("textcircled")){
        marker = marker.substring(13);
      }
      else {
        marker = marker.substring(1);
      }
    }
    // Accept the whole marker, or a marker made only of characters from the sequence
    if (marker.length() == 0) {
      return false;
    }
    if (containsToken(marker, seq)) {
      return true;
    }
    // The per-character fallback lets multi-digit labels such as "12" match the Arabic list even
    // though only single digits are listed; likewise "答解" matches the answer list.
    for (int i = 0; i < marker.length(); i++) {
      if (!containsToken(marker.substring(i, i + 1), seq)) {
        return false;
      }
    }
    return true;
  }

  private static boolean containsToken(String marker, String[] seq) {
    boolean inSeq = false;
    for (int j = 0; j < seq.length; j++) {
      if (seq[j].equals(marker)) {
        inSeq = true;
        break;
      }
    }
    return inSeq;
  }
}
