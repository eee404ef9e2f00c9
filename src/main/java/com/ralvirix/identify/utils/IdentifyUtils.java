/*
 * Builds views for recognition results inside a caller's RelativeLayout and cleans LaTeX strings.
 * The first loadData decodes a base64 PNG, optionally with a data URL prefix stripped by
 * checkBase64, into an ImageView, with an error banner when one is given. The second loadData adds
 * one row per content item, an image plus a container holding a LaTexEditView and an edit icon,
 * with view ids derived from lastId and the text field so each row anchors below the previous one.
 * removegeometry pulls "geometry" entries out of a parameter array, and findLeft strips red
 * text-color wrappers from LaTeX.
 */
package com.ralvirix.identify.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvirix.identify.R;
import com.ralvirix.latexview.latex.LaTexEditView;
import com.ralvirix.latexview.latex.StringLaTeXUtil;
import com.lanmerex.mathkeyboard.utils.DisplayUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class IdentifyUtils {
    private Context context;
    /**
     * A data URL prefix is removed before decoding, because Base64.decode accepts only the encoded
     * payload.
     */
    private static final String BASE_STATE = "data:image/png;base64,";
    // 正则用到了 里面有 \ 需要全部转义

    private static final String LEFT_TEXT_COLOR = "$\\textcolor{red}{";
    /**
     * Offset for row ids: the row container gets 100 + lastId and the LaTeX view 200 + lastId.
     */
    private int text = 100;

    public IdentifyUtils(Context context) {
        this.context = context;
    }

    // topParam 一定要
    public boolean loadData(String imgtext, RelativeLayout layout_main, String error) {
        // Returns false when the views were added and true when any step threw.
        try {
            ImageView imageView = new ImageView(context);
            RelativeLayout topparagraph = new RelativeLayout(context);
            // The image is placed below view 9890 through the BELOW rule; that banner is only
            // added to layout_main when error is non-null.
            topparagraph.setId(9890);
            byte[] decode = Base64.decode(checkBase64(imgtext), Base64.DEFAULT);
            // decodeByteArray returns null for bytes that are not an image, leaving the ImageView
            // empty without an exception.
            Bitmap bitmap = BitmapFactory.decodeByteArray(decode, 0, decode.length);
            imageView.setImageBitmap(bitmap);
            RelativeLayout.LayoutParams topParam = new RelativeLayout.LayoutParams(DisplayUtils.getScreenWidth(context), ViewGroup.LayoutParams.WRAP_CONTENT);
            topParam.topMargin = 100;
            topParam.rightMargin = 28;
            topParam.leftMargin = 28;
            topParam.addRule(RelativeLayout.BELOW, 9890);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            imageView.setAdjustViewBounds(true);
            imageView.setId(9889);
            imageView.setLayoutParams(topParam);

            if (error != null) {
                // 添加错误信息
                RelativeLayout.LayoutParams nextparager = new RelativeLayout.LayoutParams((int) (DisplayUtils.getScreenWidth(context) * 0.7), RelativeLayout.LayoutParams.WRAP_CONTENT);
                nextparager.setMargins(16, 12, 16, 12);
                nextparager.addRule(RelativeLayout.CENTER_HORIZONTAL);
                TextView textView = new TextView(context);
                topparagraph.setBackgroundResource(R.drawable.little_red_yuanjiao);
                topparagraph.setLayoutParams(nextparager);
                RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                textParams.bottomMargin = 10;
                textParams.topMargin = 10;
                textParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                textView.setText(error + "!");
                textView.setTextColor(Color.rgb(0xd6, 0x4a, 0x39));
                textView.setTextSize(13);
                textView.setLayoutParams(textParams);
                layout_main.addView(imageView);
                topparagraph.addView(textView);
                layout_main.addView(topparagraph);
            } else {
                layout_main.addView(imageView);
            }
            Log.e("Constraints", "loadData: 绘制完成");
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
        return false;
    }

    /**
     *  id 也不会出现 id  定位用的 id
     */
    public List<Object> loadData(RelativeLayout layout_main, int lastId, JSONArray params, Drawable bianji, Integer width) {
        try {
            ImageView imageView = new ImageView(context);
            // lastId is 1-based: lastId 1 reads params[0]. An out-of-range lastId throws, which
            // returns null.
            JSONObject lastJsonObject = params.getJSONObject(lastId -1);
            String content = lastJsonObject.getString("content");
            imageView.setId(lastId);
            RelativeLayout relativeLayout = new RelativeLayout(context);
            // 每个RelativeLayout都要修改Id啊。
            RelativeLayout.LayoutParams topParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            RelativeLayout.LayoutParams cc = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            RelativeLayout.LayoutParams dd = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            LaTexEditView laTexEditView = new LaTexEditView(context);
            ImageView errorButton = new ImageView(context);
            // 加进去
            relativeLayout.addView(laTexEditView);
            relativeLayout.addView(errorButton);
            // For lastId 3 the edit button gets 403, the row container 103 and the LaTeX view 203.
            errorButton.setId(400 + lastId);
            relativeLayout.setId(text + lastId);

            relativeLayout.setLayoutParams(cc);


            laTexEditView.setWidth(width);
            // 字号设置 也是需要手动设置的
            laTexEditView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            laTexEditView.setBackground(null);
            laTexEditView.setTextColor(Color.rgb(0x87, 0x87, 0x87));
            // Newlines are removed and "<" is replaced by the literal "\lt " before makeLaTeX.
            laTexEditView.setLinketext(StringLaTeXUtil.makeLaTeX(content.replaceAll("\\n", "").replaceAll("<", "\\\\lt "), 0), width);
            topParam.topMargin = 3;
            topParam.rightMargin = 47;
            topParam.leftMargin = 27;
            laTexEditView.setId(text + lastId + 100);
            dd.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            // 居中
            dd.addRule(RelativeLayout.CENTER_VERTICAL);
            dd.topMargin = 3;
            dd.rightMargin = 28;
            errorButton.setImageDrawable(bianji);
            // 文字，图片下面
            // 每个都是不一样
            cc.addRule(RelativeLayout.BELOW, lastId);
            relativeLayout.setLayoutParams(cc);

            // 顶部一定也是
            topParam.addRule(RelativeLayout.BELOW, lastId);
            laTexEditView.setLayoutParams(topParam);
            // 居中修改
            dd.addRule(RelativeLayout.BELOW, lastId);
            errorButton.setLayoutParams(dd);
            // The image follows the previous row, and this row goes below the image.
            RelativeLayout.LayoutParams imageParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // text + lastId - 1 is the previous row's container id, so for lastId 3 the image goes
            // below view 102, and the container below the image through the BELOW lastId rule.
            imageParam.addRule(RelativeLayout.BELOW, text + lastId - 1);
            layout_main.addView(imageView, imageParam);
            layout_main.addView(relativeLayout);
            // Position matters to callers: index 0 is the LaTexEditView and index 1 the edit
            // button.
            List<Object> objects = new ArrayList<>();
            objects.add(laTexEditView);
            objects.add(errorButton);
            return objects;
        } catch (Exception e) {
            // Views added before the failure stay in layout_main.
            return null;
        }

    }

    /**
     * Removes every element whose "type" is "geometry" from params in place and returns a copy of
     * the last one removed, or null if none. Round-tripping through toString keeps the result
     * independent of params. An element without "type" throws and returns null, but earlier
     * removals stay.
     */
    public static JSONObject removegeometry(JSONArray params) {
        JSONObject geometry = null;
        try {
            for (int i = 0; i < params.length(); i++) {
                if (params.getJSONObject(i).getString("type").equals("geometry")) {
                    String s = params.getJSONObject(i).toString();
                    geometry = new JSONObject(s);
                    // i-- keeps the loop on the element that shifted down into this slot.
                    params.remove(i);
                    i--;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return geometry;
    }

    /**
     * Returns the input unchanged unless it starts with the prefix; replace removes every
     * occurrence of it, not just the leading one.
     */
    private String checkBase64(String base64) {
        if (base64 != null && !base64.equals("") && base64.startsWith(BASE_STATE)) {
            return base64.replace(BASE_STATE, "");
        } else {
            return base64;
        }
    }

    /**
     * Removes "$\textcolor{red}{" and its matching "}" while keeping the inner text, repeating
     * until none are left. Example: "a$\textcolor{red}{x^{2}}$" becomes "ax^{2}$".
     */
    public static String findLeft(String latex) {
        if (latex.indexOf(LEFT_TEXT_COLOR) != -1) {
            // 找到头了，需要找到尾部
            int index = latex.indexOf(LEFT_TEXT_COLOR);
            index = index + LEFT_TEXT_COLOR.length();
            // 判断当前应该有多少个}
            int left = 1;
            // left counts open braces from the group's own "{", so inner pairs such as "{2}"
            // cancel out and only the group's own closing brace reaches 0.
            for (int i = index; i < latex.length(); i++) {
                if (latex.charAt(i) == '}') {
                    left--;
                }
                if (latex.charAt(i) == '{') {
                    left++;
                }
                if (left == 0) {
                    // 碰到了尾部
                    String startText = latex.substring(0, i);
                    startText = startText.replace(LEFT_TEXT_COLOR, "");
                    String lastText = latex.substring(i + 1);
                    latex = startText + lastText;
                    // 只能碰到尾部去切割
                    break;
                }
            }
            // Unbalanced braces leave latex as is and stop the recursion.
            if (left != 0) {
                return latex;
            }
            // 递归去找红色字体
            latex = findLeft(latex);
        }


        return latex;
    }
}
