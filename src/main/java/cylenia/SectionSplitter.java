/*
 * Splits one question's OCR items into a stem list and an answer list. Items are read in order.
 * While in stem mode, StemExtractor classifies each text item's leading label, and the first text
 * that has an answer label or is handwritten switches to answer mode for the rest. Formula-like
 * runs from every text are collected in one shared list so that answer texts can replace
 * back-references with earlier formulas.
 */
package cylenia;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import edu.zenveza.Common.Utils.Image.MathRectangle;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * parse the text ocr result,split the section
 */
public class SectionSplitter {

  /**
   * Copies loc[0..3] into x, y, width and height only when loc has at least four entries;
   * otherwise the rectangle keeps its defaults.
   */
  public static MathRectangle toRectangle(JSONArray loc) {
    MathRectangle rect = new MathRectangle();
    if (loc != null && loc.size() > 3) {
      rect.x = loc.getInteger(0);
      rect.y = loc.getInteger(1);
      rect.width = loc.getInteger(2);
      rect.height = loc.getInteger(3);
    }
    return rect;
  }

  /**
   * principal function to split section into sectionstem and sectionanswer
   */
  public JSONObject splitSections(JSONObject sections) {
    JSONObject sectionsRet = null;
    if (sections == null) {
      return null;
    }
    // Only the first key named "section" or "page", in the key set's iteration order, is
    // processed, because the loop breaks after it. With neither key the method returns null.
    // Otherwise it returns an object whose "sectionlist" holds one entry sharing the stem and
    // answer arrays filled below.
    for (String sectionKey : sections.keySet()) {
      if (!sectionKey.equals("section") && !sectionKey.equals("page")) {
        continue;
      }
      JSONArray sectionArray = sections.getJSONArray(sectionKey);
      JSONObject sectionStemObj = new JSONObject();
      JSONArray sectionStem = new JSONArray();
      sectionStemObj.put("sectionstem", sectionStem);
      JSONObject sectionAnswerObj = new JSONObject();
      JSONArray sectionAnswer = new JSONArray();
      sectionAnswerObj.put("sectionanswer", sectionAnswer);
      JSONObject oneFullSection = new JSONObject();
      oneFullSection.put("sectionstem", sectionStem);
      oneFullSection.put("sectionanswer", sectionAnswer);
      JSONArray oneSectionList = new JSONArray();
      oneSectionList.add(oneFullSection);
      sectionsRet = new JSONObject();
      sectionsRet.put("sectionlist", oneSectionList);

      ArrayList<String> detector = new ArrayList<>();
      boolean continueCheck = true;  //used to split stem and answer

      for (int sectionIndex = 0; sectionIndex < sectionArray.size(); sectionIndex++) {
        JSONObject tempJson = sectionArray.getJSONObject(sectionIndex);

        toRectangle(tempJson.getJSONArray("loc"));
        // In stem mode, items without "type" are dropped and non-text items go to the stem.
        if (continueCheck) {
          if (tempJson.containsKey("type")) {
            String type = tempJson.getString("type");
            if ("text".equals(type)) {
              String content = tempJson.getString("content");
              StemExtractor stemExtractor = new StemExtractor();
              String textRes = stemExtractor.extractStem(content, false);
              int res = stemExtractor.lastType;

              // 判定条件，判别加入题干答案的类型
              if (tempJson.containsKey("font") && tempJson.get("font").equals("handwriting")) {
                res = MarkerClassifier.TYPE_ANSWER;
              }
              // The answer-starting text is extracted again with continueSet true to strip a
              // leading cause or consequence marker. It is kept only if something remained after
              // its label.
              if (isAnswerType(res)) {
                if (textRes.length() != 0) {
                  StemExtractor stemExtractor2 = new StemExtractor();
                  textRes = stemExtractor2.extractStem(textRes, true);
                  textRes = extractAndReplace(detector, textRes, false);
                  tempJson.put("content", textRes);
                  addToList(false, sectionStem, sectionAnswer, tempJson);
                }
                continueCheck = false;
              } else {
                String extStr = extractAndReplace(detector, textRes, continueCheck);
                tempJson.put("content", extStr);
                addToList(continueCheck, sectionStem, sectionAnswer, tempJson);
              }
            } else if ("geometry".equals(type)) {
              sectionStem.add(tempJson);
            } else {
              sectionStem.add(tempJson);
            }
          }
        } else {
          // In answer mode, untyped items are skipped and every typed item goes to the answer
          // list.
          if (!tempJson.containsKey("type")) {
            continue;
          }
          if ("text".equals(tempJson.getString("type"))) {
            String res = tempJson.getString("content");
            StemExtractor stemExtractor = new StemExtractor();
            String textRes = stemExtractor.extractStem(res, true);
            // Drops a final parenthesised note of two or three capital letters, or of Chinese
            // characters, placed before trailing punctuation. For example, "所以x=2(SAS)。" becomes
            // "x=2(SAS)。" after marker removal and then "x=2。".
            Pattern p = Pattern.compile("(.*)\\((?:[A-Z]{2,3}|[\\u4e00-\\u9fa5]+)\\)(\\pP*\\s*)");
            Matcher m = p.matcher(textRes);
            if (m.matches()) {
              textRes = m.group(1) + m.group(2);
            }
            String extStr = extractAndReplace(detector, textRes, continueCheck);
            tempJson.put("content", extStr);
            sectionAnswer.add(tempJson);
          } else {
            sectionAnswer.add(tempJson);
          }
        }
      }
      break;

    }
    System.out.println("11");

    return sectionsRet;
  }

  private static boolean addToList(boolean isStem, JSONArray sectionStem,
                                   JSONArray sectionAnswer, JSONObject object) {
    if (isStem) {
      sectionStem.add(object);
    } else {
      sectionAnswer.add(object);
    }
    return true;
  }

  private static boolean isAnswerType(int i) {
    if (i == MarkerClassifier.TYPE_ANSWER) {
      return true;
    }
    return false;
  }

  private static String extractAndReplace(List<String> detector, String textRes,
                                          boolean continueCheck) {
    // temp indexes the last formula recorded before this text is scanned, so 上式 takes a formula
    // from a previous text. 原式 and 原方程 take the first formula ever recorded. No replacement
    // happens in stem mode or before any formula exists.
    int temp = detector.size() - 1;
    // Records each run of three or more formula-like characters; the lookahead keeps a run from
    // starting with "=".
    Pattern pattern = Pattern.compile("(?!=)[\\w-{}\\[\\]\\\\()^.\\s\\p{Sm}]{3,}");
    Matcher m = pattern.matcher(textRes);
    while (m.find()) {
      detector.add(m.group());
    }
    // 如果属于答案 寻找替代关键字 题干序号则不进行替换
    if (!continueCheck) {
      // 寻找原式关键字
      if (temp >= 0) {
        // 寻找原式标志著
        if (textRes.contains("原式")) {
          textRes = textRes.replace("原式", detector.get(0));
        }
        if (textRes.contains("原方程")) {
          textRes = textRes.replace("原方程", detector.get(0));
        }
        // 寻找上式标志著
        if (textRes.contains("上式")) {
          textRes = textRes.replace("上式", detector.get(temp));
        }
      }
    }
    return textRes;
  }

}
