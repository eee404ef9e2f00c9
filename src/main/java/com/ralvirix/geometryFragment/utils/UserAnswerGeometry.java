/*
 * Converts recognized geometry solution steps into lists of point-letter pairs, and snaps
 * recognized letter labels onto line endpoints. wholesolveprocedure walks each procedure's nodes,
 * strips spaces from each node name and passes it to findStepLink, which pulls two-letter pairs
 * out of angle, triangle, four-letter and two-letter notations; each pair becomes a two-element
 * array under "lines". relationLineCoordinate separately reduces each letter's box to its center
 * in letterCoordinate, then getPointCoordinates moves that center to the nearest endpoint among
 * all lines. The class keeps no state between calls, and errors are printed rather than thrown, so
 * callers get partial results or null.
 */
package com.ralvirix.geometryFragment.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserAnswerGeometry {

    /**
     * Four capitals in a row, such as "ABCD", are read as a quadrilateral whose four sides all
     * become pairs.
     */
    private static final String REGEXQUADRILATERAL = "[A-Z][A-Z][A-Z][A-Z]";
    //匹配
    private static final String REGEXLink = "[A-Z][A-Z]";

    /**
     * 来得到解答的步骤通解
     * soleprocedure 解答过程
     */
    public JSONArray wholesolveprocedure(JSONObject soleprocedure) {
        // One inner array is added per procedure even when it has no "nodes", so outer indices
        // line up with the input procedures.
        JSONArray area = new JSONArray();
        try {
            if (soleprocedure != null && soleprocedure.has("procedures")) {
                JSONArray areanodes = soleprocedure.getJSONArray("procedures");
                for (int i = 0; i < areanodes.length(); i++) {
                    JSONArray areanode = new JSONArray();
                    JSONObject areanodetemp = areanodes.getJSONObject(i);
                    if (areanodetemp.has("nodes")) {
                        JSONArray nodes = areanodetemp.getJSONArray("nodes");
                        for (int j = 0; j < nodes.length(); j++) {
                            JSONObject node = nodes.getJSONObject(j);
                            // n gets "lines" and "name" only when at least one pair was found;
                            // otherwise it holds just "id" if present, or nothing, and is still
                            // added so node positions stay aligned.
                            JSONObject n = new JSONObject();
                            if (node.has("name")) {
                                String name = node.getString("name").replaceAll(" ", "");
                                List<String> link = findStepLink(name);
                                if (link != null && link.size() > 0) {
                                    JSONArray lines = new JSONArray();
                                    for (int b = 0; b < link.size(); b++) {
                                        JSONArray c = new JSONArray();
                                        // Each pair is split into its two letters, so "AB" becomes
                                        // ["A","B"].
                                        c.put(link.get(b).substring(0, 1));
                                        c.put(link.get(b).substring(1, 2));
                                        lines.put(c);
                                    }
                                    n.put("lines", lines);
                                    n.put("name", name);
                                }
                            }
                            if (node.has("id")) {
                                n.put("id", node.getInt("id"));
                            }
                            areanode.put(n);
                        }
                    }
                    area.put(areanode);
                }
            }
        } catch (Exception e) {
            // A malformed procedure or node stops all processing; procedures completed before it
            // stay in the returned array.
            e.printStackTrace();
        }

        return area;
    }

    /**
     * 求出可能的字母关联
     */

    private List<String> findStepLink(String name) {
        // Pairs come out in a fixed order: angle signs, \angle, triangle signs, \triangle,
        // four-letter runs, then leftover two-letter runs, and duplicates are kept. Each matched
        // token is cut from needcheck so later patterns do not read its letters again; any
        // exception returns the pairs collected so far.
        List<String> PointTest = null;
        try {
            PointTest = new ArrayList<>();
            // The congruence criteria AAS, SSS, ASA and SAS are capital runs too, so they are
            // removed first; otherwise the two-letter scan would turn "SAS" into "SA".
            String needcheck = name.replaceAll("AAS", "");
            needcheck = needcheck.replaceAll("SSS", "");
            needcheck = needcheck.replaceAll("ASA", "");
            needcheck = needcheck.replaceAll("SAS", "");
            // 求角
            while (needcheck.indexOf("\u2220") != -1) {
                int begin = needcheck.indexOf("\u2220") ;
                // The Unicode angle sign must be followed by three letters: "∠ABC" yields "AB" and
                // "BC", the two sides meeting at B. Fewer than three characters after it makes
                // substring throw.
                String ang = needcheck.substring(begin, begin +  4);
                PointTest.add(ang.substring(1, 3));
                PointTest.add(ang.substring(2, 4));
                // replace drops every copy of the same token, so an angle written twice adds its
                // pairs only once.
                needcheck = needcheck.replace(ang, "");
            }
            while (needcheck.indexOf("\\angle") != -1) {
                int begin = needcheck.indexOf("\\angle") ;
                String ang;
                // Checks the character right after the six-character "\angle": "\angle ABC" has
                // its letters at offsets 7 to 9, "\angleABC" at 6 to 8.
                if (isSpaces(needcheck, begin + 6)) {
                    ang = needcheck.substring(begin, begin + 6 + 4);
                    PointTest.add(ang.substring(7, 9));
                    PointTest.add(ang.substring(8, 10));
                } else {
                    ang = needcheck.substring(begin, begin + 6 + 3);
                    PointTest.add(ang.substring(6, 8));
                    PointTest.add(ang.substring(7, 9));
                }
                needcheck = needcheck.replace(ang, "");

            }
            while (needcheck.indexOf("\u25b3") != -1) {
                int begin = needcheck.indexOf("\u25b3");
                String ang = needcheck.substring(begin, begin + 4);
                int a = 0;
                // For "△ABC", a = 0 and 1 give "AB" and "BC", and a = 2 joins the first and third
                // letters into "AC", giving all three sides.
                while (a < 3) {
                    if (a == 2) {
                        PointTest.add(ang.substring(1, 2) + ang.substring(3, 4));
                    } else {
                        PointTest.add(ang.substring(a + 1, a + 3));
                    }
                    a++;
                }
                needcheck = needcheck.replace(ang, "");
            }
            while (needcheck.indexOf("\\triangle") != -1) {
                int begin = needcheck.indexOf("\\triangle");
                String ang;
                // Same layout as \angle with the nine-character "\triangle": letters start at
                // offset 10 after a space, or at 9 without one.
                if (isSpaces(needcheck, begin + 9)) {
                    ang = needcheck.substring(begin, begin + 9 + 4);
                    int a = 0;
                    while (a < 3) {
                        if (a == 2) {
                            PointTest.add(ang.substring(10, 11) + ang.substring(12, 13));
                        } else {
                            PointTest.add(ang.substring(10 + a, 10 + a + 2));
                        }
                        a++;
                    }
                } else {
                    ang = needcheck.substring(begin, begin + 9 +3);
                    int a = 0;
                    while (a < 3) {
                        if (a == 2) {
                            PointTest.add(ang.substring(9, 10) + ang.substring(11, 12));
                        } else {
                            PointTest.add(ang.substring(9 + a, 9 + a + 2));
                        }
                        a++;
                    }
                }
                needcheck = needcheck.replace(ang, "");
            }

            Pattern r = Pattern.compile(REGEXQUADRILATERAL);
            // The Matcher stays bound to the string as it was here, so replacing inside the loop
            // only affects what the two-letter scan below sees. "ABCD" yields "AB", "BC", "CD" and
            // the closing side "AD".
            Matcher m = r.matcher(needcheck);
            while (m.find()) {
                // 得到所有有形成角度可能的在里面。
                String ang = m.group();
                for (int i = 0; i < ang.length(); i++) {
                    if (i == ang.length() - 1) {
                        PointTest.add(ang.substring(0, 1) + ang.substring(3, 4));
                    } else {
                        PointTest.add(ang.substring(i, i + 2));
                    }
                }

                needcheck = needcheck.replace(ang, "");
            }
            // 求线段

            Pattern r1 = Pattern.compile(REGEXLink);
            // Matches do not overlap, so "AB=CD" gives "AB" and "CD", while "ABC" gives only "AB".
            Matcher m1 = r1.matcher(needcheck);
            while (m1.find()) {
                String ang = m1.group();
                PointTest.add(ang);

                needcheck = needcheck.replace(ang, "");
            }
            return PointTest;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return PointTest;
    }

    private boolean isSpaces(String glue, int index) {
        // 32 is the ASCII space; an index past the end throws StringIndexOutOfBoundsException.
        return (glue.charAt(index) == 32);
    }

    private boolean isCapital(String glue, int index) {
        // True for 'A' through 'Z', character codes 65 to 90.
        return (glue.charAt(index) <= 90 && glue.charAt(index) >= 65);
    }

    /**
     * Expects "lines" as an array of lines, each an array of [x, y] points, and "symbols" as
     * objects with "symbol" and a "symbolloc" corner list. Returns null if either key is missing.
     */
    public JSONArray relationLineCoordinate(JSONObject pointLineName) {

        JSONArray re = null;
        try {
            JSONArray lines = pointLineName.getJSONArray("lines");
            JSONArray letter = pointLineName.getJSONArray("symbols");
            JSONArray letterlocs = letterCoordinate(letter);
            re = getPointCoordinates(letterlocs, lines);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return re;
    }
    
    //求字母的中心坐标
    private JSONArray letterCoordinate(JSONArray letters) {
        JSONArray result = new JSONArray();

        try {
            for (int i = 0; i < letters.length(); i++) {
                JSONObject letter = letters.getJSONObject(i);
                JSONArray oldCoordinate = letter.getJSONArray("symbolloc");
                JSONArray newCoordinate = new JSONArray();
                // Corners 0 and 2 are taken as opposite corners; integer averaging truncates, so
                // (10,20) and (30,41) give (20,30).
                JSONArray far = oldCoordinate.getJSONArray(0);
                JSONArray far1 = oldCoordinate.getJSONArray(2);
                int farX = far.getInt(0) ;
                int farY = far.getInt(1) ;
                int far1X = far1.getInt(0) ;
                int far1Y = far1.getInt(1) ;
                newCoordinate.put((farX + far1X) / 2);
                newCoordinate.put((farY + far1Y) / 2);
                JSONObject newLetterLoction = new JSONObject();
                newLetterLoction.put("symbolloc", newCoordinate);
                newLetterLoction.put("symbol", letter.getString("symbol"));
                result.put(newLetterLoction);
            }
        } catch (JSONException e) {
            // A letter with a bad entry stops the loop, and only letters converted before it are
            // returned.
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Overwrites each letter's "symbolloc" in place and returns the same array, so the caller's
     * letters change too.
     */
    private JSONArray getPointCoordinates(JSONArray letters, JSONArray lineLinks) {
        try {
            for (int i = 0; i < letters.length(); i++) {
                JSONObject letter = letters.getJSONObject(i);
                JSONArray coordinate = letter.getJSONArray("symbolloc");
                int x = coordinate.getInt(0);
                int y = coordinate.getInt(1);
                // The first endpoint seen becomes the candidate, and later ones replace it only
                // when strictly closer by squared distance, so ties keep the earlier point.
                // Example: a letter at (0,0) with endpoints (3,4) then (1,1): 25 > 2, so (1,1)
                // wins.
                Integer pointX = null;
                Integer pointY = null;
                for (int j = 0; j < lineLinks.length(); j++) {
                    JSONArray link = lineLinks.getJSONArray(j);
                    for (int m = 0; m < link.length(); m++) {
                        JSONArray point = link.getJSONArray(m);
                        if (pointX == null && pointY == null) {
                            pointX = point.getInt(0);
                            pointY = point.getInt(1);
                        } else {
                            int tempPointX = point.getInt(0);
                            int tempPointY = point.getInt(1);
                            if (((x - pointX) * (x - pointX) + (y - pointY) * (y - pointY)) > ((tempPointX - x) * (tempPointX - x) + (tempPointY - y) * (tempPointY - y))) {
                                pointX = tempPointX;
                                pointY = tempPointY;
                            }
                        }
                    }
                }
                JSONArray pointCoordinate = new JSONArray();
                pointCoordinate.put(pointX);
                pointCoordinate.put(pointY);
                letter.put("symbolloc", pointCoordinate);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return letters;
    }
}
