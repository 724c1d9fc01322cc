/*
 * Lets the signed-in user change their own presence status, status message and avatar, for the
 * user named by the "USER" intent extra. Status edits write CBContactList's shared static fields,
 * notify the bound CBService through its binder, redraw the icon and save both values to the
 * "savedValues" preferences. A new avatar takes three steps: a gallery pick is copied into
 * tempFile, CropImage crops it square, and a background multipart upload follows. A successful
 * upload resets the avatar signature so Glide reloads the image rather than serving a cached copy.
 * The service binding is opened in onResume and released in onPause, so status changes expect the
 * binding to have connected in between.
 */
package com.alpha.chatbuzzer;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;

import eu.janmuller.android.simplecropimage.CropImage;

public class ProfileEdit extends AppCompatActivity implements View.OnClickListener {
    /**
     * One connection object is reused for every bind and unbind, because unbindService must
     * receive the same instance that was passed to bindService.
     */
    private final ServiceConnection connection = new BindingConnection();
    /**
     * Bare user name from the "USER" extra; "@" and CBApplication.conferenceDomain are appended
     * wherever a full address is needed.
     */
    public String userName = null;

    private CBService.CBServiceBinder service;
    /**
     * Set from bindService's return value and cleared by onServiceDisconnected; onPause unbinds
     * only while it is true.
     */
    private boolean bound;
    ProgressDialog loadingDialog, uploadDialog;
    ImageView avatarView;
    ImageView statusIcon;
    ProfileEdit.FullAvatarDialog avatarDialog;
    /**
     * Static, so it is shared by every instance for the life of the process. It is set from the
     * picked image and read by uploadAvatar for the upload's file name and MIME subtype.
     */
    public static String imagePath = "";
    /**
     * Full-size avatar downloaded by AvatarLoadTask. It is kept between dialog openings so later
     * openings skip the download, and it is cleared after an upload so the next opening fetches
     * the new image.
     */
    Bitmap avatarBitmap;


    /**
     * Request codes that tell apart the gallery pick and the crop result in onActivityResult, and
     * the storage permission reply in onRequestPermissionsResult.
     */
    private static final int PICK_FROM_GALLERY = 100;
    private static final int CROP_FROM_CAMERA = 101;
    private static final int STORAGE_PERMISSION_CODE = 2;

    /**
     * Scratch copy of the picked image; it is handed to the crop screen and later decoded for
     * upload, and its location is chosen in onCreate.
     */
    private File tempFile;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Bundle bundle =intent.getExtras();
        // Without a "USER" extra there is no profile to edit, so the activity closes before
        // inflating any layout, and the return stops the rest of onCreate from running.
        if(bundle!=null&&bundle.getString("USER")!=null){
            userName=bundle.getString("USER");
        }
        else {
            finish();
            return;
        }

        setContentView(R.layout.profile_edit);
        Toolbar tb = (Toolbar) findViewById(R.id.my_awesome_toolbar);
        setSupportActionBar(tb);
        setTitle("Edit Profile");

        avatarView = (ImageView) findViewById(R.id.avatar);
        avatarView.setOnClickListener(this);
        // The avatar signature is part of Glide's cache key, so changing it after an upload forces
        // a fresh download from the same URL.
        Glide.with(this)
                .load(SecureStore.key5 + userName + "@" + CBApplication.conferenceDomain)
                .apply(new RequestOptions().placeholder(R.drawable.empty_avatar)
                        .signature(new ObjectKey(SecureStore.getAvatarSignature(this)))).into(avatarView);

        findViewById(R.id.llStatus).setOnClickListener(this);
        findViewById(R.id.llPhoto).setOnClickListener(this);
        findViewById(R.id.llStatusMsg).setOnClickListener(this);

        statusIcon = (ImageView) findViewById(R.id.ivStatus);
        // Fills the message text and the status icon from CBContactList's current values.
        refreshStatusMessage();

        loadingDialog = new ProgressDialog(this);
        loadingDialog.setCanceledOnTouchOutside(false);

        // The temporary picture goes on external storage when it is mounted, and otherwise in the
        // app's private files directory.
        String state= Environment.getExternalStorageState();
        if(Environment.MEDIA_MOUNTED.equals(state)){
            tempFile= new File(Environment.getExternalStorageDirectory(),
                    "temp_profile_pic.jpg");
        }
        else {
            tempFile= new File(getFilesDir(),
                    "temp_profile_pic.jpg");
        }
        uploadDialog = new ProgressDialog(this);
        uploadDialog.setCanceledOnTouchOutside(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if(id==android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // bound is set when bindService succeeds, so a pause before the connection arrives
        // unbinds too.
        if(bound) unbindService(connection);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // BIND_AUTO_CREATE creates CBService if it is not already running; the binder arrives
        // later through BindingConnection.
        bound = bindService(new Intent(this,CBService.class),connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    void editStatus(){
        showStatusChooser();
        Log.i("Profile View", " editStatus()");
    }
    void editPhoto(){
        // This check repeats because onRequestPermissionsResult also calls editPhoto.
        if(!hasStoragePermission()){
            showPermissionRationale();
            return;
        }
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        // The picked image comes back to onActivityResult under PICK_FROM_GALLERY.
        startActivityForResult(intent,PICK_FROM_GALLERY);
        Log.i("Profile View", " editPhoto()");
    }
    void editStatusMsg(){
        showStatusMessageDialog();
        Log.i("Profile View", " editStatusMsg()");
    }
    /**
     * Asks only when the permission is missing; the answer returns through
     * onRequestPermissionsResult with STORAGE_PERMISSION_CODE.
     */
    void requestStoragePermission(){
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    STORAGE_PERMISSION_CODE);

        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode){
            case STORAGE_PERMISSION_CODE :{
                // An empty grantResults array, as for an interrupted request, is handled like a
                // denial, and the rationale is shown again.
                if(grantResults.length>0&&grantResults[0]== PackageManager.PERMISSION_GRANTED){
                    editPhoto();
                }
                else{
                    showPermissionRationale();
                }
            }
            break;
        }
    }
    boolean hasStoragePermission(){
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) return true;
        return false;
    }
    /**
     * Yes repeats the system permission request; Cancel only closes the dialog and leaves the
     * photo unchanged.
     */
    void showPermissionRationale(){
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        requestStoragePermission();
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:

                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("App need storage access to change profile pic, grand storage access now ?").setPositiveButton("Yes", dialogClickListener)
                .setNegativeButton("Cancel", dialogClickListener).show();
    }

    void showAvatarFull(){

        // A new dialog is built on every tap; avatarDialog always points at the latest one, which
        // AvatarLoadTask refreshes.
        avatarDialog= new ProfileEdit.FullAvatarDialog(this, userName);
        avatarDialog.show();

        // The dialog first loads the avatar from SecureStore.key5. This task then fetches the bitmap from
        // SecureStore.key4 and swaps it in.
        new AvatarLoadTask().execute(userName);
    }
    /**
     * The isShowing checks keep show and dismiss from running again on a dialog that is already
     * visible or already hidden.
     */
    void showUploadDialog(){
        if(!uploadDialog.isShowing()){
            uploadDialog.show();
        }
    }
    void hideUploadDialog(){
        if(uploadDialog.isShowing()){
            uploadDialog.dismiss();
        }
    }
    /**
     * Stores and pushes a new presence code only when it differs from the current one. With
     * changeMessage set, the service, icon and preferences are refreshed even for the same code,
     * because the message changed, and the status argument is not stored. For example, choosing
     * Away (1) while already Away changes nothing but the message text.
     */
    void applyStatus(int status, boolean changeMessage){
        if(!changeMessage&CBContactList.presenceStatus !=status){
            CBContactList.presenceStatus =status;

            notifyServiceStatus();
            updateStatusIcon();
            saveStatus();
        }
        else if(changeMessage){
            notifyServiceStatus();
            updateStatusIcon();
            saveStatus();
        }

        // The message text is rewritten on every call, even when nothing was applied.
        TextView tv = (TextView) findViewById(R.id.tvStatusMsg);
        tv.setText(CBContactList.myStatusMessage);
    }
    /**
     * Runs on PhotoUploadTask's background thread. The bytes come from toPngBytes, while the
     * part's file name and image/ subtype come from imagePath. For a picked /sdcard/DCIM/a.jpg,
     * the part is named a.jpg with type image/jpg, and the user field carries the full address.
     */
    void uploadAvatar(Bitmap bitmap) throws IOException {
        String path = ProfileEdit.imagePath;
        String fileName = path.substring(path.lastIndexOf('/')+1);
        byte[] imageBytes = toPngBytes(bitmap);

        Hashtable<String,String> urlData = new Hashtable();
        urlData.put("user",userName+"@"+CBApplication.conferenceDomain);
        MultipartUploader multipartUploader=new MultipartUploader(SecureStore.key3,urlData,"file",fileName,"image/"+getFileExtension(ProfileEdit.imagePath),imageBytes);
        multipartUploader.send();
    }
    /**
     * Blocking network download, so it is called only from AvatarLoadTask's background thread; a
     * malformed URL is logged and leaves avatarBitmap unchanged.
     */
    void loadAvatar(String jid){
        URL imageURL=null;
        try {
            imageURL = new URL(SecureStore.key4 + jid + "@" + CBApplication.conferenceDomain);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        if(imageURL!=null){
            avatarBitmap=SecureStore.downloadBitmap(imageURL);
        }
    }
    /**
     * Returns the text after the last dot, or "png" when no dot appears past the first character;
     * "/a/b.jpeg" gives "jpeg" and ".hidden" gives "png".
     */
    String getFileExtension(String src){
        String format = "png";
        if(src.indexOf('.') > 0 ){
            format = src.substring(src.lastIndexOf('.')+1);
        }
        Log.i("GetType","Format "+format);
        return format;
    }
    byte[] toPngBytes(Bitmap bitmap){
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // PNG is lossless, so Bitmap.compress ignores the quality value 70 for this format.
        bitmap.compress(Bitmap.CompressFormat.PNG, 70, byteArrayOutputStream);

        return  byteArrayOutputStream.toByteArray();
    }
    /**
     * Copies in 1 KB chunks until read returns -1; closing either stream is left to the caller.
     */
    public static void copyStream(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[1024];
        int bytesRead;
        while ((bytesRead = input.read(buffer)) != -1) {
            output.write(buffer, 0, bytesRead);
        }
    }
    /**
     * This reads the DATA column of a MediaStore content URI's first row. A provider without one
     * gives the URI's last segment.
     */
    private String getRealPath(Uri uri){
        Cursor cursor=getContentResolver().query(uri,null,null,null,null);
        String path=null;
        if(cursor!=null){
            int idx=cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
            if(cursor.moveToFirst() && idx>=0) path=cursor.getString(idx);
            cursor.close();
        }
        return path!=null ? path : uri.getLastPathSegment();
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode==PICK_FROM_GALLERY && resultCode == RESULT_OK){
            try{
                // imagePath is recorded before the copy so uploadAvatar can name the file later;
                // any exception in this block, such as from missing result data, is logged and the
                // crop is skipped.
                ProfileEdit.imagePath=new File(getRealPath(data.getData())).getAbsolutePath();

                InputStream inputStream = getContentResolver().openInputStream(data.getData());
                // The picked content is copied into tempFile because the crop screen is given a
                // file path, not the content URI.
                FileOutputStream outputStream=new FileOutputStream(tempFile);
                copyStream(inputStream,outputStream);
                outputStream.close();
                inputStream.close();

                cropPhoto();
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }
        else {
            try {
                if (requestCode == CROP_FROM_CAMERA && resultCode == RESULT_OK) {
                    // The returned path is only checked for null; the bitmap is always decoded
                    // from tempFile.
                    String filePath = data.getStringExtra("image-path");
                    if (filePath != null) {
                        Bitmap bitmap = BitmapFactory.decodeFile(tempFile.getPath());
                        // The upload starts off the main thread; any other request code or a
                        // cancelled result does nothing.
                        new PhotoUploadTask().execute(bitmap);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    @Override
    public void onClick(View v) {
        // The checks are independent ifs, so a view that matches none of them does nothing.
        if(v.getId()==avatarView.getId()){
            showAvatarFull();
        }

        if(v.getId()==R.id.llStatus){
            editStatus();
        }

        if(v.getId()==R.id.llStatusMsg){
            editStatusMsg();
        }

        if(v.getId()==R.id.llPhoto){
            // When the permission is granted, onRequestPermissionsResult continues into
            // editPhoto.
            if(hasStoragePermission()) editPhoto();
            else requestStoragePermission();
        }
    }

    void notifyServiceStatus(){
        // service is assigned only in onServiceConnected, so this call needs the binding to have
        // connected first.
        service.updatePresence();
    }
    void updateStatusIcon() {

        // Maps the presence codes used here: 0 offline, 1 away, 2 busy, 3 online; any other value
        // shows the offline icon.
        switch (CBContactList.presenceStatus){
            case 0:
                statusIcon.setImageResource(R.drawable.presence_offline);
                break;
            case 1:
                statusIcon.setImageResource(R.drawable.presence_away_small);
                break;
            case 2:
                statusIcon.setImageResource(R.drawable.presence_dnd_small);
                break;
            case 3:
                statusIcon.setImageResource(R.drawable.presence_online);
                break;
            default:
                statusIcon.setImageResource(R.drawable.presence_offline);
        }
    }
    void saveStatus(){
        SharedPreferences prefs =getSharedPreferences("savedValues", MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putInt("status", CBContactList.presenceStatus);
        ed.putString("statusMsg", CBContactList.myStatusMessage);
        // commit writes synchronously on the calling thread, which here is the main thread
        // handling a dialog click.
        ed.commit();
    }
    void showStatusMessageDialog(){
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        alertDialog.setTitle("Change Status Message");
        alertDialog.setMessage("Enter New Message");

        final EditText input = new EditText(this);

        alertDialog.setView(input);

        alertDialog.setPositiveButton("Ok",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String sMsg= input.getText().toString();
                        // An empty entry keeps the old message instead of clearing it.
                        if(TextUtils.isEmpty(sMsg)) return;
                        CBContactList.myStatusMessage =sMsg;
                        // Passing the current code with changeMessage true makes applyStatus push
                        // the new message even though the status is unchanged.
                        applyStatus(CBContactList.presenceStatus,true);
                    }
                });

        alertDialog.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        alertDialog.show();
    }
    void showStatusChooser(){

        // Invisible is matched by no label check below, so it falls to the final branch and maps
        // to code 0.
        final StatusOption[] options= {
                new StatusOption("Online", R.drawable.presence_online),
                new StatusOption("Away", R.drawable.presence_away_small),
                new StatusOption("Busy", R.drawable.presence_dnd_small),
                new StatusOption("Invisible", R.drawable.presence_offline)};
        ArrayAdapter adapter= new ArrayAdapter<StatusOption>(this,android.R.layout.select_dialog_item,android.R.id.text1,options){
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView textView=(TextView) view.findViewById(android.R.id.text1);

                textView.setCompoundDrawablesWithIntrinsicBounds(options[position].iconRes, 0, 0, 0);

                // Converts 5 dp to pixels with rounding; at density 1.5 this gives (int)(7.5 +
                // 0.5) = 8 pixels.
                int dp5 = (int) (5 * getResources().getDisplayMetrics().density + 0.5f);
                textView.setCompoundDrawablePadding(dp5);

                return view;
            }
        };

        AlertDialog.Builder dialog= new AlertDialog.Builder(this).setTitle("Change Status").setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The choice is matched by its label rather than its index; any label not tested
                // here maps to code 0.
                String option = options[which].toString();

                if(option.equals("Online")){
                    applyStatus(3,false);
                    return;
                }
                else if(option.equals("Away")){
                    applyStatus(1,false);
                    return;
                }
                else if(option.equals("Busy")){
                    applyStatus(2,false);
                    return;
                }
                applyStatus(0,false);
            }
        });
        dialog.show();
    }
    /**
     * Requests a scaled 1:1 crop of tempFile at 300 by 300; the result returns to onActivityResult
     * under CROP_FROM_CAMERA.
     */
    void cropPhoto(){
        Intent intent=new Intent(ProfileEdit.this, CropImage.class);
        intent.putExtra("image-path",tempFile.getPath());
        intent.putExtra("scale",true);
        intent.putExtra("aspectX",1);
        intent.putExtra("aspectY",1);
        intent.putExtra("outputX",300);
        intent.putExtra("outputY",300);

        startActivityForResult(intent,CROP_FROM_CAMERA);
    }
    void refreshStatusMessage(){
        TextView tv = (TextView) findViewById(R.id.tvStatusMsg);
        // An empty message shows the "Edit Status Message" prompt instead.
        tv.setText(TextUtils.isEmpty(CBContactList.myStatusMessage) ? "Edit Status Message" : CBContactList.myStatusMessage);
        updateStatusIcon();
    }

    /**
     * When the service reports no chat connection, the activity closes; bound is still set, so
     * onPause unbinds.
     */
    private class BindingConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName cName, IBinder binder) {
            service = (CBService.CBServiceBinder)binder;
            if (!service.isConnected()) {
                finish();
            }
            bound = true;
        }
        @Override
        public void onServiceDisconnected(ComponentName cName) {
            // Called when the connection to the service is lost; clearing bound makes onPause skip
            // unbindService.
            service=null;
            bound=false;
        }
    }
    /**
     * Downloads only when no bitmap is cached from an earlier opening. Exceptions are logged, so
     * onPostExecute still runs and hides the spinner.
     */
    private class AvatarLoadTask extends AsyncTask<String,Void,Void> {
        @Override
        protected Void doInBackground(String... params) {
            try {
                if(avatarBitmap==null) loadAvatar(userName);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The dialog may have closed during the download. In that case the refresh is skipped
            // and the fetched bitmap stays for the next opening.
            if(avatarDialog.isShowing()) avatarDialog.refreshImage();
        }
    }
    /**
     * success is written on the background thread and read in onPostExecute; AsyncTask makes the
     * background result visible to onPostExecute.
     */
    private class PhotoUploadTask extends AsyncTask<Bitmap,Void,Void> {

        Bitmap uploadBitmap;
        boolean success=false;
        @Override
        protected void onPreExecute() {
            uploadDialog.setMessage("Uploading New Photo ...");
            showUploadDialog();
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Bitmap... params) {
            try {
                uploadBitmap=params[0];
                uploadAvatar(uploadBitmap);
                // Glide's clearDiskCache must run off the main thread, which is why it is called
                // here rather than in onPostExecute.
                Glide.get(ProfileEdit.this).clearDiskCache();
                success=true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            hideUploadDialog();
            if(success){
                // Resetting the signature gives the same avatar URL a new cache key, so Glide
                // fetches the uploaded image.
                SecureStore.resetAvatarSignature(ProfileEdit.this);
                Glide.with(ProfileEdit.this)
                        .load(SecureStore.key5+ userName + "@" + CBApplication.conferenceDomain)
                        .apply(new RequestOptions().placeholder(R.drawable.empty_avatar)
                                .signature(new ObjectKey(SecureStore.getAvatarSignature(ProfileEdit.this)))).into(avatarView);
            }
            // The cached full-size bitmap is dropped whether or not the upload worked, so the next
            // full view downloads again.
            avatarBitmap=null;
        }

    }
    /**
     * Shows the Glide-cached avatar at once with a spinner; refreshImage later swaps in the
     * downloaded bitmap, if there is one, and hides the spinner.
     */
    public class FullAvatarDialog extends android.app.Dialog {

        ImageView avatarImage;
        ProgressBar progressBar;
        public FullAvatarDialog(Context context, String jid) {
            super(context,R.style.Transparent);
            setContentView(R.layout.avatar_full);
            avatarImage=(ImageView)findViewById(R.id.profile_pic);
            Glide.with(context)
                    .load(SecureStore.key5 + jid + "@" + CBApplication.conferenceDomain)
                    .apply(new RequestOptions().placeholder(R.drawable.empty_avatar)
                            .signature(new ObjectKey(SecureStore.getAvatarSignature(ProfileEdit.this)))).into(avatarImage);
            progressBar=(ProgressBar)findViewById(R.id.progress);
        }
        void refreshImage(){
            if(avatarBitmap!=null){
                avatarImage.setImageBitmap(avatarBitmap);
            }
            progressBar.setVisibility(View.INVISIBLE);
        }
    }
    /**
     * Label and drawable resource for one row of the status chooser.
     */
    public static class StatusOption {
        public final String label;
        public final int iconRes;

        public StatusOption(String label, Integer iconRes) {
            this.label = label;
            this.iconRes = iconRes;
        }

        /**
         * Used by ArrayAdapter in the ListView.
         */
        @Override
        public String toString() {
            return label;
        }
    }
}
