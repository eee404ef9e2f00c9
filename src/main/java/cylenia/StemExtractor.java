/*
 * Finds and strips the label at the start of a text, such as a question number or a "所以" marker.
 * It records in lastType the type MarkerClassifier gave that label.
 */
package cylenia;

public final class StemExtractor {
  private static String[] PUNCTUATION_MARKS = new String[]{".", "、", ")", "）", ":", "：", "、", "}", ","};
  private static String[] CAUSE_MARKERS = new String[]{"∵", "又∵", "因为", "已知", "如果", "假设", "若", "\\because", "又\\because"};
  private static String[] CONSEQUENCE_MARKERS = new String[]{"∴", "所以", "那么", "则","\\therefore"};
  /**
   * Read by SectionSplitter after extractStem; it stays -1 when no label was recognised.
   */
  int lastType = -1;

  public final String extractStem(String text, boolean continueSet) {
    if (text == null) {
      return null;
    }
    String stemStr = this.findStemEnd(text);
    MarkerClassifier classifier = new MarkerClassifier();
    int sectionType = classifier.classify(stemStr, continueSet);
    this.lastType = sectionType;
    // Labels of type 3 (parenthesised numerals) are left in the text, as are unrecognised ones.
    if (sectionType != -1 && sectionType != 3) {
      return stripLabel(text, stemStr);
    }
    return text;
  }

  private String stripLabel(String res, String stemStart) {
    String text = null;
    if (stemStart != null) {
      text = res.substring(stemStart.length());
    }
    // trim punctuation character
    if (text != null) {
      int i = 0;
      while (i < text.length() && containsToken("" + text.charAt(i), PUNCTUATION_MARKS)) {
        i++;
      }
      text = text.substring(i);
    }

    // Strips a leading score note whose closing bracket falls within the first 12 characters. For
    // example, "1.(5分)求x" loses "1", then ".", then "(5分)", leaving "求x".
    if (text != null && text.length() != 0) {
      char c = text.charAt(0);
      if (c == '(' || c == '（') {
        // Skip a leading score note such as (5分)
        for (int j = 1; j < text.length(); j++) {
          char c1 = text.charAt(j);
          if (j < 12 && text.charAt(j - 1) == '分' && (c1 == ')' || c1 == '）')) {
            text = text.substring(j + 1);
            break;
          }
        }
      }
    }

    return text;
  }

  private String findStemEnd(String text) {
    int foundIndex = -1;
    // The shortest prefix equal to a cause or consequence marker ends the label, except "若"
    // followed by "是". Otherwise the label ends before the first punctuation mark, and a mark at
    // position 0 yields no label.
    for (int i = 0; i < text.length() - 1; i++) {
      String prefix = text.substring(0, i + 1);
      String prefix2 = "";
      if(i<text.length() - 2)
      {
        prefix2 = text.substring(0, i + 2);
      }
      if ((containsToken(prefix, CAUSE_MARKERS) && !prefix2.contains("若是" )) || containsToken(prefix, CONSEQUENCE_MARKERS)) {
        foundIndex = i + 1;
        break;
      }
    }

    if (foundIndex == -1) {
      for (int i = 0; i < text.length(); i++) {
        String prefix = text.substring(i, i + 1);
        if (containsToken(prefix, PUNCTUATION_MARKS)) {
          foundIndex = i;
          break;
        }
      }
    }

    String stemStr = null;
    if (foundIndex > 0) {
      stemStr = text.substring(0, foundIndex);
    }
    return stemStr;
  }

  private static boolean containsToken(String text, String[] seq) {
    boolean inSeq = false;
    for (int j = 0; j < seq.length; j++) {
      if (seq[j].equals(text.trim())) {
        inSeq = true;
        break;
      }
    }
    return inSeq;
  }
}
