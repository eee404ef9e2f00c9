/*
 * Shows a geometry drawing in the fragment's layout. A JSON array, passed either as the "content"
 * argument or through drawGeometry, is given to a new GeometryCanvasView that replaces the
 * previous one in the jihetu container. The size is either the full screen width by one fifth of
 * the screen height or given by the caller. onCreateView must run before any drawGeometry call,
 * because the container is looked up there.
 */
package com.ralvirix.geometryFragment;

import android.app.Fragment;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.ralvirix.geometryFragment.graph.GeometryCanvasView;

import org.json.JSONArray;
import org.json.JSONObject;

public class GeometryFragment extends Fragment {


    public GeometryFragment(){

    }

    private String TAG = "GeometryView";
    private RelativeLayout jihetu,pictureframe;
    private int geometryWrapWidth,geometryWrapHeight;
    private GeometryCanvasView geometryCanvasView = null;

    private View view;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // "content" holds the array as a string. A parse failure is only printed, and the view is
        // still returned.
        view = inflater.inflate(R.layout.geometry_view, container, false);
        pictureframe = (RelativeLayout)view.findViewById(R.id.pictureframe);
        jihetu = (RelativeLayout)view.findViewById(R.id.jihetu);//设计画布大小
        bundle = getArguments();
        if(getArguments() != null){
            bundle = getArguments();
            String geometryArray = bundle.getString("content");

            if(null != geometryArray){
                try {
                    drawGeometry(new JSONArray(geometryArray));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return view;
    }

    private Bundle bundle;
    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        // onCreateView also sets bundle from getArguments().
        bundle = args;

    }


    //绘制画布
    public void drawGeometry(JSONArray geometryArray){
        if(null != geometryArray){
            geometryWrapWidth = getAndroidWidth();
            geometryWrapHeight = getAndroidHeight()/5;
            if(! drawJiheCanvas(geometryArray,jihetu,geometryWrapWidth,geometryWrapHeight)){
                Log.e(TAG,"几何图绘制失败!");
            }
        }
    }


    /**
     * Sized like the one-argument drawGeometry, with lineSetting passed on to the canvas view.
     */
    public void drawGeometry(JSONArray geometryArray,JSONObject lineSetting){
        if(null != geometryArray){
            geometryWrapWidth = getAndroidWidth();
            geometryWrapHeight = getAndroidHeight()/5;
            if(! drawJiheCanvas(geometryArray,jihetu,geometryWrapWidth,geometryWrapHeight,lineSetting)){
                Log.e(TAG,"几何图绘制失败!");
            }

        }
    }

    /**
     * Uses the caller's size, stores it in the fields and makes the container background
     * transparent.
     */
    public void drawGeometry(JSONArray geometryArray,int geometryWrapWidth,int geometryWrapHeight){
        if(null != geometryArray){
            this.geometryWrapWidth = geometryWrapWidth;
            this.geometryWrapHeight = geometryWrapHeight;
            jihetu.setBackgroundResource(R.color.transparent);
            if(! drawJiheCanvas(geometryArray,jihetu,this.geometryWrapWidth,this.geometryWrapHeight)){
                Log.e(TAG,"几何图绘制失败!");
            }
        }
    }

    /**
     * Removes the old canvas from jihetu, then adds a new width×hight canvas centred in rl and
     * makes rl visible. Returns true only if no step threw. Every caller passes jihetu as rl, so
     * removal and addition use the same container.
     */
    private boolean drawJiheCanvas(JSONArray layoutGeometry,RelativeLayout rl,int width,int hight){
        boolean result = false;
        try {
            jihetu.removeView(geometryCanvasView);
            if(null != geometryCanvasView){
                geometryCanvasView = null;
            }
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width,hight);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            geometryCanvasView = new GeometryCanvasView(getContext(),width,hight,layoutGeometry);
            rl.addView(geometryCanvasView,params);
            rl.setVisibility(View.VISIBLE);
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }


    /**
     * Same as the other drawJiheCanvas, except the canvas also receives lineSetting.
     */
    private boolean drawJiheCanvas(JSONArray layoutGeometry,RelativeLayout rl,int width,int hight,JSONObject lineSetting){
        boolean result = false;
        try {
            jihetu.removeView(geometryCanvasView);
            if(null != geometryCanvasView){
                geometryCanvasView = null;
            }
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width,hight);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            geometryCanvasView = new GeometryCanvasView(getContext(),width,hight,layoutGeometry,lineSetting);
            rl.addView(geometryCanvasView,params);
            rl.setVisibility(View.VISIBLE);
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // A configuration change hands these same arguments to the recreated fragment.
        if(getArguments() != null && !getActivity().isChangingConfigurations()){
            getArguments().clear();
        }

    }

    /**
     * Width in pixels from Display.getSize. getActivity() is null unless the fragment is attached.
     */
    public int getAndroidWidth(){
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size.x;
    }

    /**
     * Height counterpart, which drawGeometry divides by 5.
     */
    public int getAndroidHeight(){
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size.y;
    }
}
