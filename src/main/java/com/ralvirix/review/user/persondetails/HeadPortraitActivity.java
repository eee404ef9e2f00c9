/*
 * Shows the user's current avatar and lets them replace it with a camera shot or a gallery image.
 * The avatar comes from the cached user info: a URL is loaded with Glide, and the text "null"
 * shows a default drawable. A bottom sheet offers camera, album and cancel. The camera opens
 * CameraActivity. A picked image is turned into a file path through several content URI forms and
 * handed to CropActivity, both with flag "3". When the user comes back to this screen, onRestart
 * hides the sheet and reloads the avatar, so a change saved elsewhere shows up.
 */
package com.ralvirix.review.user.persondetails;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.loader.content.CursorLoader;

import com.ralvirix.common.ActivityCollector;
import com.ralvirix.common.ActivityUtils;
import com.ralvirix.common.UserCommon;
import com.ralvirix.review.R;
import com.ralvirix.review.crop.CropActivity;
import com.ralvirix.review.customCamera.CameraActivity;
import com.ralvirix.review.user.DetailsActivity;
import com.bumptech.glide.Glide;

import org.json.JSONException;
import org.json.JSONObject;

public class HeadPortraitActivity extends AppCompatActivity {
    private RelativeLayout headback,dialog_button;
    private ImageView headportrait;
    private TextView open_camera,open_album,cancel;
    /**
     * The bottom sheet holding the camera, album and cancel options. Opening the dialog row makes
     * it visible; cancel and onRestart hide it.
     */
    View bottomwindows;
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_head);
        context = getBaseContext();
        initview();
        loadhead();

        ActivityCollector.addActivity(HeadPortraitActivity.this);
    }

    private void initview(){
        headportrait=findViewById(R.id.headportrait);

        headback=findViewById(R.id.headback);
        headback.setOnClickListener(onClickListener);
        dialog_button=findViewById(R.id.dialog_button);
        dialog_button.setOnClickListener(onClickListener);
        bottomwindows=findViewById(R.id.bottomwindow);
        open_camera=findViewById(R.id.open_camera);
        open_camera.setOnClickListener(onClickListener);
        open_album=findViewById(R.id.open_album);
        open_album.setOnClickListener(onClickListener);
        cancel=findViewById(R.id.cancel);
        cancel.setOnClickListener(onClickListener);

    }

    /**
     * The stored headPortrait is compared with the text "null", not with a JSON null. If the key
     * is missing, JSONException is caught and the image view keeps whatever it already shows.
     */
    private void loadhead(){
        try {
            JSONObject jsonObject = UserCommon.getUserInfo(context);
            if(!jsonObject.getString("headPortrait").equals("null")) {
                Glide.with(context)
                        .load(jsonObject.getString("headPortrait"))
                        .into(headportrait);
            } else {
                headportrait.setBackgroundResource(R.drawable.img_touxiang);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Each sheet option reaches its action through this one listener, matched by view id.
     */
    private View.OnClickListener onClickListener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int viewId=v.getId();
        if (viewId== R.id.nameback){
            Intent i=new Intent(getApplicationContext(), DetailsActivity.class);
            startActivity(i);
        }else if(viewId==R.id.dialog_button){
            bottomwindows.setVisibility(View.VISIBLE);
        }else if (viewId==R.id.open_camera){
            // ActivityUtils.isFastClick guards only the camera option, so quick repeat taps don't
            // open the camera twice.
            if (!ActivityUtils.isFastClick()){
                gotoPhoto();
            }
        }else if(viewId==R.id.open_album){
            gotoAlbum();
        }else if(viewId==R.id.cancel){
            bottomwindows.setVisibility(View.GONE);
        }else if(viewId==R.id.headback){
            goBack();
        }
        }
    };

    private void gotoPhoto(){
        Intent i = new Intent(getApplicationContext(), CameraActivity.class);
        i.putExtra("flag","3");
        startActivity(i);
    }
    public void gotoAlbum(){
        // Without the storage permission, this only asks for it with request code 1 and returns;
        // the picker opens on a later tap once the permission is granted.
        if (ContextCompat.checkSelfPermission(HeadPortraitActivity.this,Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED){
            ActivityCompat.requestPermissions(HeadPortraitActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},1);
        }else {
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setType("image/*");
            // Request code 2 marks the gallery pick, but onActivityResult does not check it.
            startActivityForResult(intent,2);
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode,resultCode,data);
        // Any result with RESULT_OK is treated as an image pick, and the API level picks how its
        // URI is read.
        if (resultCode==RESULT_OK){
            //判断手机系统版本号
            if (Build.VERSION.SDK_INT>=19){
                //android 4.4及以上系统使用这个方法处理图片
                handleImageOnKitKat(data);
            }else{
                //android 4.4以下系统使用这个方法处理图片
                handleImageBeforeKitKat(data);
            }
        }
    }
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void handleImageOnKitKat(Intent data){
        String imagePath=null;

        // A single picked item arrives as the intent data; if that is absent, the first entry of
        // the clip data is used instead; if both are absent, nothing happens.
        Uri uri = data.getData();
        if (uri != null) {
            imagePath = openAlbumData(uri);
            displayImage(imagePath);
        } else {
            ClipData clipData = data.getClipData();
            if (clipData != null) {
                uri = clipData.getItemAt(0).getUri();
                imagePath = openAlbumData(uri);
                displayImage(imagePath);
            }
        }

    }
    private void handleImageBeforeKitKat(Intent data){
        Uri uri = data.getData();
        String imagePath = getImagePath(uri,null);
        displayImage(imagePath);
    }

    /**
     * Turns a picked URI into a file path. Media documents take the number after the colon, so
     * "image:42" becomes the selection "_id=42" against the external images table. Downloads
     * documents treat the whole id as a number appended to the public downloads URI. External
     * storage ids like "primary:DCIM/a.jpg" become the external storage directory plus
     * "/DCIM/a.jpg". Other document authorities read the DATA column of the first row. Plain
     * content URIs are queried directly, and file URIs give their path. Any other scheme returns
     * null.
     */
    private String openAlbumData( Uri uri){
        String imagePath=null;
        if (DocumentsContract.isDocumentUri(HeadPortraitActivity.this,uri)){
            //如果是document类型的Uri，则通过document id处理
            String docId=DocumentsContract.getDocumentId(uri);
            if ("com.android.providers.media.documents".equals(uri.getAuthority())){
                String id=docId.split(":")[1];//解析出数字格式id
                String selection=MediaStore.Images.Media._ID+"="+id;
                imagePath=getImagePath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,selection);

            }else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())){
                Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"),Long.valueOf(docId));
                imagePath=getImagePath(contentUri,null);
            }else if ("com.android.externalstorage.documents".equals(uri.getAuthority())){
                String[] docIdList = docId.split(":");
                imagePath=Environment.getExternalStorageDirectory()+"/"+docIdList[1];
            }else {
                final String[] proj = {MediaStore.Images.Media.DATA};
                CursorLoader loader = new CursorLoader(context, uri, proj, null, null, null);
                // loadInBackground runs the query on the calling thread, and its DATA value for
                // the first row is returned at once.
                Cursor cursor = loader.loadInBackground();
                try {
                    int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    cursor.moveToFirst();
                    return cursor.getString(column_index);
                } finally {
                    cursor.close();
                }
            }
        }else if ("content".equalsIgnoreCase(uri.getScheme())){
            //如果是content类型的Uri，则使用普通方式处理
            imagePath=getImagePath(uri,null);
        }else if ("file".equalsIgnoreCase(uri.getScheme())){
            //如果是file类型的Uri，直接获取图片路径即可
            imagePath=uri.getPath();
        }
        return imagePath;

    }
    /**
     * A null path from any of the URI strategies shows a failure popup instead of opening the
     * cropper.
     */
    private void displayImage(String imagePath){
        if (imagePath!=null){
            // type "album" and flag "3" tell CropActivity where the image came from and what it is
            // for; the camera path sends the same flag.
            Intent intent=new Intent(getApplicationContext(),CropActivity.class);
            intent.putExtra("imagePath",imagePath);
            intent.putExtra("type","album");
            intent.putExtra("flag","3");
            startActivity(intent);
        }else {
            ActivityUtils.popupWindow("获取图片失败", HeadPortraitActivity.this);
        }
    }
    private void goBack(){
        finish();
    }

    /**
     * Coming back from the camera or the cropper passes through here, so the sheet is closed and
     * the avatar is read again from the cached user info.
     */
    protected void onRestart(){
        super.onRestart();
        bottomwindows.setVisibility(View.GONE);
        loadhead();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if((keyCode == KeyEvent.KEYCODE_BACK)&&event.getRepeatCount()==0){
            goBack();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Returns the DATA column of the first row matching the selection, or null when the query
     * gives no cursor or no rows.
     */
    private String getImagePath(Uri uri, String selection){
        String path = null;
        Cursor cursor = getContentResolver().query(uri,null,selection,null,null);
        if (cursor!=null){
            if (cursor.moveToFirst()){
                path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
            }
            cursor.close();
        }
        return path;
    }
}
