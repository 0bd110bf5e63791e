/*
 * Creates an account keyed on the UUID from CommonUtil. onCreate sends an automatic UUID login at
 * once; if the user instead fills in avatar, nickname and gender, saveBaseInfo posts a
 * registration. Both requests share registerCallBack, which reads the isUuidLogin flag to pick its
 * toasts. On success it stores the session in the application object and shared preferences,
 * starts the avatar download service and opens MainActivity as a new task. The avatar goes from
 * the action sheet to the camera or gallery, then through onActivityResult and doPhoto to
 * CropPictureActivity, whose saved file path ends up in tempAvatarFile.
 */
package com.miveto.voicelove.ui.activity;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.miveto.voicelove.MfApplication;
import com.miveto.voicelove.R;
import com.miveto.voicelove.UserInfoKeeper;
import com.miveto.voicelove.models.LoginToken;
import com.miveto.voicelove.models.UserInfo;
import com.miveto.voicelove.service.DownloadAvatarService;
import com.miveto.voicelove.ui.BaseActivity;
import com.miveto.voicelove.ui.MainActivity;
import com.miveto.voicelove.util.CommonUtil;
import com.miveto.voicelove.util.DESUtil;
import com.miveto.voicelove.util.GetImageAbsolutePathUtil;
import com.miveto.voicelove.util.LogUtil;
import com.miveto.voicelove.util.MyRequestParams;
import com.miveto.voicelove.util.SharedPreferencesUtil;
import com.miveto.voicelove.widget.ActionSheet;
import com.miveto.voicelove.widget.LoadingProgress;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateAccountActivity extends BaseActivity {

    private ImageView img_avatar;
    private EditText edt_name;
    private TextView tv_male;
    private TextView tv_female;
    /**
     * Read from CommonUtil.getVersionCode in onCreate; sent as new_version_code with both requests
     * and saved to preferences after a successful response.
     */
    private int versionCode = 0;

    /**
     * Base URL from preferences; endpoint names such as uuid_login and uuid_register are appended
     * to it with no separator added.
     */
    private String apiUrl;

    private Button btn_top_right;

    /**
     * Request codes for startActivityForResult that onActivityResult and doPhoto branch on:
     * TACK_PHOTO is the camera, PICK_PHOTO the gallery, CROP_PHOTO the crop screen.
     */
    public static final int SELECT_PIC_BY_TACK_PHOTO = 1;
    public static final int SELECT_PIC_BY_PICK_PHOTO = 2;
    public static final int CROP_PHOTO_REQUEST = 3;

    /**
     * Set by takePhoto before the camera starts, because the camera result is found through this
     * Uri rather than through the returned intent; the gallery path replaces it with the picked
     * image's Uri.
     */
    private Uri photoUri;
    private String picPath;

    private MfApplication mApplication;
    private SharedPreferencesUtil sharedPreferencesUtil;

    /**
     * True while the response being handled belongs to the automatic UUID login; uuidLogin sets it
     * and saveBaseInfo clears it just before each request is sent, and registerCallBack reads it
     * to choose its toasts.
     */
    private boolean isUuidLogin = false;

    /**
     * Stays 0 until the user taps a gender label; saveBaseInfo accepts only 1 (male) or 2
     * (female).
     */
    private int gender;

    /**
     * Path of the cropped avatar returned by CropPictureActivity; registration is refused while it
     * is empty.
     */
    private String tempAvatarFile;

    /**
     * Shared by uuidLogin and saveBaseInfo. A status of 1 logs the user in whichever request
     * succeeded; any other status shows an error toast only for registration, so a failed
     * automatic login stays silent and leaves the form open.
     */
    private RequestCallBack<String> registerCallBack = new RequestCallBack<String>() {
        LoadingProgress loginLoading;

        @Override
        public void onStart() {
            super.onStart();
            // Each request builds its own dialog in onStart, which both the failure and success
            // paths dismiss first.
            loginLoading = new LoadingProgress(context, "");
            loginLoading.show();
        }

        @Override
        public void onFailure(HttpException error, String msg) {
            loginLoading.dismiss();

            Toast.makeText(context, R.string.http_failure, Toast.LENGTH_SHORT)
                    .show();

        }

        @Override
        public void onSuccess(ResponseInfo<String> responseInfo) {
            loginLoading.dismiss();
            LogUtil.d(TAG, "注册请求返回" + responseInfo.result);

            try {
                JSONObject jsonObject = new JSONObject(responseInfo.result);
                // Any JSON problem in the body, including a missing field, ends in the
                // JSONException catch below with no toast; the dialog has already been dismissed
                // by then.
                if (jsonObject.getInt("status") == 1) {

                    if (isUuidLogin) {
                        Toast.makeText(context, "自动登录成功",
                                Toast.LENGTH_SHORT).show();
                    }

                    JSONObject dataJsonObject = jsonObject
                            .getJSONObject("data");

                    LoginToken loginToken = LoginToken.parse(dataJsonObject
                            .getJSONObject("token"));

                    UserInfo userInfo = UserInfo.parse(dataJsonObject
                            .getJSONObject("user_info"));

                    // 保存全局
                    mApplication.uid = loginToken.getUid();
                    mApplication.token = loginToken.getToken();

                    // 登录令牌存本地
                    sharedPreferencesUtil.setUid(loginToken.getUid());
                    sharedPreferencesUtil.setToken(loginToken.getToken());
                    sharedPreferencesUtil.setExpiresTime(loginToken
                            .getExpiresTime());
                    sharedPreferencesUtil.setRefreshToken(loginToken
                            .getRefreshToken());

                    // 用户信息存本地
                    UserInfoKeeper.writeUserInfo(context, userInfo);
                    sharedPreferencesUtil.setVersionCode(versionCode);
                    sharedPreferencesUtil.setMuteState(userInfo.mute);
                    sharedPreferencesUtil.setDevilState(userInfo.isDevil);

                    // 获取所有屏蔽用户uid
                    JSONArray userArray = dataJsonObject
                            .getJSONArray("black_uids");
                    int length = userArray.length();
                    ArrayList<String> blackUidArray = new ArrayList<String>();
                    // Ids arrive as JSON integers and are kept as strings; for [5, 12] the list
                    // holds "5" and "12" and the saved preference is "5,12".
                    for (int i = 0; i < length; i++) {
                        blackUidArray.add(String.valueOf(userArray.getInt(i)));
                    }

                    mApplication.blackUids = blackUidArray;
                    String blackUids = TextUtils.join(",", blackUidArray);

                    sharedPreferencesUtil.setBlackUids(blackUids);

                    // 下载所有头像
                    Intent downloadIntent = new Intent(context,
                            DownloadAvatarService.class);
                    downloadIntent.setAction("action_download_all_avatar");
                    startService(downloadIntent);

                    // 到主界面
                    Intent toMainIntent = new Intent(context,
                            MainActivity.class);
                    // NEW_TASK with CLEAR_TASK removes this screen and everything below it from
                    // the task, so Back from MainActivity does not return to account creation.
                    toMainIntent
                            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(toMainIntent);
                } else {
                    if (!isUuidLogin) {
                        String msg = "出错了";
                        // uuid_exist is the only server message with its own text ("account
                        // already exists"); every other message shows the generic "something went
                        // wrong".
                        if (jsonObject.getString("msg").equals("uuid_exist")) {
                            msg = "账号已存在";
                        }
                        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_account);

        mApplication = MfApplication.getApplication();
        sharedPreferencesUtil = SharedPreferencesUtil.getInstance(context);
        // Must be read before uuidLogin runs at the end of onCreate, since every request URL is
        // built from it.
        apiUrl = sharedPreferencesUtil.getApiUrl();
        versionCode = CommonUtil.getVersionCode(context);

        initComponent();
        bindEvent();
        // The automatic login is sent on every creation of this screen, before the user touches
        // the form.
        uuidLogin();
    }

    private void initComponent() {
        ((TextView) findViewById(R.id.tvTopTitle)).setText("创建账号");

        btn_top_right = (Button) findViewById(R.id.btnTopRightBtn);
        // This top-right "done" button is the one bound to saveBaseInfo in bindEvent.
        btn_top_right.setText("完成");

        img_avatar = (ImageView) findViewById(R.id.img_avatar);
        edt_name = (EditText) findViewById(R.id.edt_name);
        tv_male = (TextView) findViewById(R.id.tv_male);
        tv_female = (TextView) findViewById(R.id.tv_female);

    }

    private void bindEvent() {

        findViewById(R.id.ivTopLeftImg).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });

        findViewById(R.id.btnTopRightBtn).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        saveBaseInfo();
                    }
                });

        tv_male.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                switchGender(1);
            }
        });

        tv_female.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                switchGender(2);
            }
        });

        img_avatar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The iOS-style theme is applied to the activity before the ActionSheet is built
                // from this context.
                setTheme(R.style.ActionSheetStyleIOS7);
                ActionSheet sheetView = new ActionSheet(context);
                sheetView.setCancelButtonTitle("取消");
                sheetView.addItems("拍照", "从手机相册选择");
                sheetView.setItemClickListener(mSheetItemClickListener);
                sheetView.setCancelableOnTouchMenuOutside(true);
                sheetView.showMenu();
            }
        });

    }

    /**
     * Positions follow the addItems order: 0 is "take photo", 1 is "choose from album"; any other
     * position is ignored.
     */
    ActionSheet.MenuItemClickListener mSheetItemClickListener = new ActionSheet.MenuItemClickListener() {
        @Override
        public void onItemClick(int itemPosition) {
            switch (itemPosition) {
                case 0:
                    takePhoto();
                    break;
                case 1:
                    pickPhoto();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Checks avatar, then nickname, then gender, toasting for the first one missing, and only then
     * sends the multipart registration. The nickname is trimmed first, so a name of only spaces
     * counts as empty.
     */
    private void saveBaseInfo() {

        String name = edt_name.getText().toString().trim();

        if (CommonUtil.isEmpty(tempAvatarFile)) {
            Toast.makeText(context, "您还没有设置头像哦", Toast.LENGTH_SHORT).show();
        } else if (CommonUtil.isEmpty(name)) {
            Toast.makeText(context, "请填写昵称", Toast.LENGTH_SHORT).show();
        } else if (gender != 1 && gender != 2) {
            Toast.makeText(context, "请选择你的性别", Toast.LENGTH_SHORT).show();
        } else {
            // Cleared before sending so that registerCallBack shows the error toasts for this
            // request.
            isUuidLogin = false;

            String url = apiUrl + "uuid_register";
            MyRequestParams requestParams = new MyRequestParams();
            requestParams.addBodyParameter("name", name);
            requestParams.addBodyParameter("gender", String.valueOf(gender));
            // The avatar is attached as a file part, so the cropped file must still exist when the
            // request body is written.
            requestParams.addBodyParameter("image", new File(tempAvatarFile));

            // The sign field is the DES-encrypted JSON of the UUID and an MD5 of the UUID joined
            // with a salt, built the same way as in uuidLogin; an exception here is only printed
            // and the request is still sent.
            String uuid = CommonUtil.getUUID(context);
            // 加密后的内容
            String key = "";
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("uuid", uuid);
                jsonObject.put("key", CommonUtil.MD5(uuid + "YOUR_SALT"));
                key = DESUtil.encryptDES(jsonObject.toString(),
                        "YOUR_KEY");
            } catch (Exception e) {
                e.printStackTrace();
            }

            requestParams.addBodyParameter("sign", key);
            requestParams.addBodyParameter("new_version_code",
                    versionCode + "");
            requestParams.addBodyParameter("uuid", uuid);
            requestParams.addBaseBodyParameter(context);
            // 60000 is the xUtils timeout in milliseconds for this upload; the login request uses
            // the library default.
            HttpUtils http = new HttpUtils(60000);
            http.send(HttpRequest.HttpMethod.POST, url, requestParams,
                    registerCallBack);
        }
    }

    /**
     * Posts the UUID with the same sign scheme as registration but no profile fields;
     * registerCallBack then handles the answer as a login.
     */
    private void uuidLogin() {
        isUuidLogin = true;

        String url = apiUrl + "uuid_login";

        String uuid = CommonUtil.getUUID(context);
        // 加密后的内容
        String key = "";
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("uuid", uuid);
            jsonObject.put("key", CommonUtil.MD5(uuid + "YOUR_SALT"));
            key = DESUtil.encryptDES(jsonObject.toString(),
                    "YOUR_KEY");
        } catch (Exception e) {
            e.printStackTrace();
        }

        MyRequestParams requestParams = new MyRequestParams();
        requestParams.addBodyParameter("sign", key);
        requestParams.addBodyParameter("new_version_code", versionCode + "");
        requestParams.addBodyParameter("uuid", uuid);
        requestParams.addBaseBodyParameter(context);

        HttpUtils http = new HttpUtils();
        http.send(HttpRequest.HttpMethod.POST, url, requestParams,
                registerCallBack);
    }

    /**
     * Any value other than 1 selects female; the chosen label gets its accent colour and the other
     * one the light text colour.
     */
    private void switchGender(int gender) {
        if (gender == 1) {
            this.gender = 1;
            tv_male.setTextColor(getResources().getColor(
                    R.color.blue_font_style));
            tv_female.setTextColor(getResources().getColor(
                    R.color.text_light));
        } else {
            this.gender = 2;
            tv_female.setTextColor(getResources().getColor(R.color.deep_red));
            tv_male.setTextColor(getResources().getColor(R.color.text_light));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // RESULT_OK is -1, so the crop screen's CROP_PHOTO_OK of 1 never reaches doPhoto; only
        // camera and gallery results do, and doPhoto then starts the crop.
        if (resultCode == RESULT_OK) {
            LogUtil.d("返回，并进入了", resultCode + "");
            doPhoto(requestCode, data);
        }

        if (requestCode == CROP_PHOTO_REQUEST
                && resultCode == CropPictureActivity.CROP_PHOTO_OK) {
            // The crop screen returns the saved JPEG path in the tempFile extra, which is decoded
            // straight into the avatar view.
            tempAvatarFile = data.getStringExtra("tempFile");

            LogUtil.d("裁剪返回", tempAvatarFile);
            img_avatar.setImageBitmap(BitmapFactory.decodeFile(tempAvatarFile));
        }
    }

    /**
     * 从相机获取
     */
    private void takePhoto() {
        // 获取SDCard状态
        String state = Environment.getExternalStorageState();
        // 判断SDCard是否存在并可以读写
        if (state.equals(Environment.MEDIA_MOUNTED)) {

            // An empty row is inserted into the external image store and its Uri passed as
            // EXTRA_OUTPUT so the camera writes the picture there; the Uri is kept in photoUri
            // because doPhoto reads it instead of the result intent.
            Intent intent = new Intent(
                    MediaStore.ACTION_IMAGE_CAPTURE);
            ContentValues values = new ContentValues();
            photoUri = getContentResolver().insert(
                    android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    values);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            startActivityForResult(intent, SELECT_PIC_BY_TACK_PHOTO);

        } else {
            Toast.makeText(getApplicationContext(), "内存卡不存在",
                    Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * 从相册获取
     */
    private void pickPhoto() {
        // 选择图片
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(intent, SELECT_PIC_BY_PICK_PHOTO);
    }

    /**
     * Turns the camera or gallery Uri into a file path and passes it to CropPictureActivity. For
     * the gallery, a missing intent or Uri stops with a toast; the camera case reuses the photoUri
     * set by takePhoto.
     */
    private void doPhoto(int requestCode, Intent data) {
        if (requestCode == SELECT_PIC_BY_PICK_PHOTO) // 从相册取图片
        {
            if (data == null) {
                Toast.makeText(getApplicationContext(), "选择图片文件出错",
                        Toast.LENGTH_SHORT).show();
                return;
            }
            photoUri = data.getData();
            if (photoUri == null) {
                Toast.makeText(getApplicationContext(), "选择图片文件出错",
                        Toast.LENGTH_SHORT).show();
                return;
            }

        }
        // GetImageAbsolutePathUtil resolves the Uri; a null path fails the extension check below
        // and gets the wrong-file toast.
        picPath = GetImageAbsolutePathUtil.getPath(context, photoUri);

        String picName = picPath;
        // Only all-lowercase or all-uppercase extensions pass: "a.jpg" and "a.JPG" are accepted,
        // "a.Jpg" is rejected.
        if (picName != null
                && (picName.endsWith(".png") || picName.endsWith(".PNG")
                || picName.endsWith(".jpg") || picName.endsWith(".JPG")
                || picName.endsWith(".jpeg") || picName.endsWith(".JPEG")
                || picName.endsWith(".gif") || picName.endsWith(".GIF")
                || picName.endsWith(".bmp") || picName.endsWith(".BMP"))) {

            Intent intent = new Intent(context, CropPictureActivity.class);
            intent.putExtra("photo_path", picPath);
            startActivityForResult(intent, CROP_PHOTO_REQUEST);

        } else {
            Toast.makeText(getApplicationContext(), "选择图片文件不正确",
                    Toast.LENGTH_SHORT).show();
        }

    }

}
