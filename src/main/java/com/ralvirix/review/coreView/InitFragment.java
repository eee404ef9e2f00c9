/*
 * Places feature fragments into container views through a platform FragmentManager, packing the
 * inputs each fragment needs into its arguments Bundle before the replace. Each method logs its
 * start and elapsed milliseconds, leaves the layout untouched when the manager is null, and
 * catches any exception so a failed setup is only logged. Arguments must be set before the
 * fragment becomes active, because setArguments throws on a fragment whose state is already saved,
 * and that exception would only be logged here. The object holds no state, so its methods can be
 * called in any order.
 */
package com.ralvirix.review.coreView;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.ralvirix.geometryFragment.GeometryFragment;
import com.ralvirix.identify.IdentifyFragment;
import com.ralvirix.knowledgefragment.KnowledgeViewFragment;
import com.ralvirix.processviewfragment.EvaluatProcessViewFragment;
import com.ralvirix.processviewfragment.ProcessViewFragment;
import com.ralvirix.processviewfragment.SolveProcessViewFragment;
import com.ralvirix.review.R;
import com.orhanobut.logger.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class InitFragment {
    public InitFragment(){

    }
    /**
     * Replaces the container whose id is passed as xml with geometryView, passing the JSON as a
     * string under "whole"; a null whole is stored as a null string, so the key is still present.
     */
    public void initGeometryFragment(JSONObject whole, FragmentManager mFragmentManager, GeometryFragment geometryView, int xml) {
        //初始化几何图形fragment
        try {
            Logger.i("开始initGeometryFragment");
            long time1 = System.currentTimeMillis();
            if (mFragmentManager != null) {
                FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
                Bundle bundle = new Bundle();
                if (whole==null){
                    bundle.putString("whole",null);
                }else {
                    bundle.putString("whole",whole.toString());
                }
                geometryView.setArguments(bundle);
                fragmentTransaction.replace(xml, geometryView);
                // Plain commit throws if the activity has already saved its state, unlike the
                // commitAllowingStateLoss used by the process methods; that exception lands in the
                // catch below and is only logged.
                fragmentTransaction.commit();
            }
            // The elapsed time covers only building and scheduling the transaction, because commit
            // runs the replace later, so the fragment's own setup is not counted.
            long time2 = System.currentTimeMillis();
            Logger.i("结束initGeometryFragment时间："+(time2-time1));
        }catch (Exception e){
            e.printStackTrace();
            Log.e("InitFragment","几何图初始化错误");
        }
    }
    /**
     * Puts processView into the fixed processView1 container without arguments.
     */
    public void initProcessFragment(FragmentManager mFragmentManager,ProcessViewFragment processView) {
        try {
            Logger.i("开始initProcessFragment");
            long time1 = System.currentTimeMillis();
            if (mFragmentManager != null) {
                FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.processView1, processView);
                // commitAllowingStateLoss lets the replace go through even after the state save,
                // at the cost that the change can be lost if the activity is later restored.
                fragmentTransaction.commitAllowingStateLoss();
            }
            long time2 = System.currentTimeMillis();
            Logger.i("结束initProcessFragment时间："+(time2-time1));
        }catch (Exception e){
            e.printStackTrace();
            Log.e("InitFragment","过程初始化错误");
        }
    }
    /**
     * Same steps as the two-argument initProcessFragment, for the solving fragment; its log text
     * is identical, so the log does not tell the two apart.
     */
    public void initSolveProcessFragment(FragmentManager mFragmentManager,SolveProcessViewFragment processView) {
        try {
            Logger.i("开始initProcessFragment");
            long time1 = System.currentTimeMillis();
            if (mFragmentManager != null) {
                FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.processView1, processView);
                fragmentTransaction.commitAllowingStateLoss();
            }
            long time2 = System.currentTimeMillis();
            Logger.i("结束initProcessFragment时间："+(time2-time1));
        }catch (Exception e){
            e.printStackTrace();
            Log.e("InitFragment","过程初始化错误");
        }
    }
    /**
     * Overload for the evaluation fragment that stores the raw data string under "data", with null
     * kept as null. All three process methods share the processView1 container, so whichever runs
     * last replaces the others.
     */
    public void initProcessFragment(String data,FragmentManager mFragmentManager, EvaluatProcessViewFragment processView) {
        try {
            Logger.i("开始initProcessFragment");
            long time1 = System.currentTimeMillis();
            if (mFragmentManager != null) {
                FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
                Bundle bundle = new Bundle();
                bundle.putString("data", data);
                processView.setArguments(bundle);
                fragmentTransaction.replace(R.id.processView1, processView);
                fragmentTransaction.commitAllowingStateLoss();
            }
            long time2 = System.currentTimeMillis();
            Logger.i("结束initProcessFragment时间："+(time2-time1));
        }catch (Exception e){
            e.printStackTrace();
            Log.e("InitFragment","过程初始化错误");
        }
    }
    /**
     * Only fills knowledgeView's arguments with the session id, the user id and the knowledge
     * array as a JSON string. No transaction is committed, so this method does not place the
     * fragment on screen.
     */
    public void initKnowledgeFragment(FragmentManager mFragmentManager,String sessionid,String userid,KnowledgeViewFragment knowledgeView, Context context, JSONArray know) {
        //初始化知识点fragment
        try {
            Logger.i("开始initKnowledgeFragment");
            long time1 = System.currentTimeMillis();
            if (mFragmentManager != null) {
                mFragmentManager.beginTransaction();
                Bundle bundle = new Bundle();
                bundle.putString("sessionid",sessionid);
                bundle.putString("userid",userid);
                // A null know throws here, so the error is logged and setArguments is never
                // reached.
                bundle.putString("know",know.toString());
                knowledgeView.setArguments(bundle);
            }
            long time2 = System.currentTimeMillis();
            Logger.i("结束initKnowledgeFragment时间："+(time2-time1));
        }catch (Exception e){
            e.printStackTrace();
            Log.e("InitFragment","知识点初始化错误");
        }
    }
    /**
     * Puts identifyView into identifyView1 with the image string, the topics and the able flag.
     * Because able is a boxed Boolean, a null value fails unboxing in putBoolean and ends in the
     * catch.
     */
    public void initVisionFragment(String img,JSONArray topics,Boolean able, FragmentManager mFragmentManager, IdentifyFragment identifyView, androidx.fragment.app.FragmentManager mFragmentManager1) {
        try {
            Logger.i("开始initVisionFragment");
            long time1 = System.currentTimeMillis();
            if (mFragmentManager != null) {
                FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
                // The androidx manager is handed to the fragment separately from the platform
                // manager that does the replace here; it is passed even when null.
                identifyView.setFragmentManager(mFragmentManager1);
                Bundle bundle = new Bundle();
                bundle.putBoolean("able",able);
                bundle.putString("img",img);
                // A null topics array is stored as a null string rather than omitted, the same way
                // a null whole is handled.
                if (topics!=null){
                    bundle.putString("topics",topics.toString());
                }else {
                    bundle.putString("topics",null);
                }
                identifyView.setArguments(bundle);
                fragmentTransaction.replace(R.id.identifyView1, identifyView);
                fragmentTransaction.commit();
            }
            long time2 = System.currentTimeMillis();
            Logger.i("结束initVisionFragment时间："+(time2-time1));
        }catch (Exception e){
            e.printStackTrace();
            Log.e("InitFragment","视觉初始化错误");
        }
    }
    /**
     * Shows the full page image: passes imagePath under "imagePath" and replaces the page_correct
     * container.
     */
    public void initWholePageFragment(String imagePath,FragmentManager mFragmentManager, WholePageFragment wholePageFragment) {
        try {
            Logger.i("开始initWholePageFragment");
            long time1 = System.currentTimeMillis();
            if (mFragmentManager != null) {
                FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
                Bundle bundle = new Bundle();
                bundle.putString("imagePath",imagePath);
                wholePageFragment.setArguments(bundle);
                fragmentTransaction.replace(R.id.page_correct, wholePageFragment);
                fragmentTransaction.commit();
            }
            long time2 = System.currentTimeMillis();
            Logger.i("结束initWholePageFragment时间："+(time2-time1));
        }catch (Exception e){
            e.printStackTrace();
            Log.e("InitFragment","初始化原图错误");
        }
    }
}
