/*
 * Shows the signed-in user's profile and lets each field be edited, keeping the on-screen text,
 * the in-memory UserInfo and the locally stored copy in step. Gender, birthday and city are sent
 * to the server's update_info endpoint as a field/value GET, and the view, the UserInfo and local
 * storage change only when the JSON reply has status 1. Name, intro, mobile and profession come
 * back from separate edit screens through onActivityResult and are applied locally. The avatar
 * takes a fixed chain of activity results: camera or gallery, then doPhoto, then
 * CropPictureActivity, then a multipart POST whose reply stores the new avatar name. Each step is
 * keyed by a request code defined here.
 */
package com.miveto.voicelove.ui.setting;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.DatePicker;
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
import com.miveto.voicelove.models.UserInfo;
import com.miveto.voicelove.ui.BaseActivity;
import com.miveto.voicelove.ui.activity.CropPictureActivity;
import com.miveto.voicelove.util.CommonUtil;
import com.miveto.voicelove.util.GetImageAbsolutePathUtil;
import com.miveto.voicelove.util.LogUtil;
import com.miveto.voicelove.util.MyAvatarUtil;
import com.miveto.voicelove.util.MyRequestParams;
import com.miveto.voicelove.util.SharedPreferencesUtil;
import com.miveto.voicelove.widget.ActionSheet;
import com.miveto.voicelove.widget.LoadingProgress;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 个人资料页面，修改user信息
 */

public class UserInfoActivity extends BaseActivity {
    /**
     * Request codes for the avatar chain. Camera is 1, gallery is 2 and crop is 3. They must stay
     * distinct from the edit codes 11 to 15, because onActivityResult tells results apart only by
     * request code.
     */
    public static final int SELECT_PIC_BY_TACK_PHOTO = 1;       //标准值 1
    public static final int SELECT_PIC_BY_PICK_PHOTO = 2;       //标准值 2
    public static final int CROP_PHOTO_REQUEST = 3;             //标准值 3
    /**
     * Request codes for the field editors, each checked in its own branch of onActivityResult
     * together with that editor's success result code.
     */
    public static final int UPDATE_NAME = 11;
    public static final int UPDATE_INTRO = 12;
    public static final int UPDATE_PROFESSION = 13;
    public static final int UPDATE_CITY = 14;
    public static final int UPDATE_MOBILE = 15;
    //与头像相关的属性
    private Uri photoUri;
    private String picPath;
    private MfApplication mApplication;
    private String apiUrl;
    private String imageUrl;
    private ImageView iv_avatar;
    private UserInfo userInfo;
    private TextView tv_name;
    private TextView tv_gender;
    private TextView tv_birthday;
    private TextView tv_profession;
    private TextView tv_city;
    private TextView tv_intro;
    private TextView tv_mobile;
    /**
     * One shared progress dialog for the gender, birthday and city requests. It is shown before
     * each request and dismissed in both the success and failure callbacks.
     */
    private LoadingProgress loginLoading;    //loading 的动态显示与隐藏
    private SimpleDateFormat sdf;
    /**
     * Maps the gender sheet's rows to the values sent to the server. Row 0 ("男") sends 1 and row 1
     * ("女") sends 2; any other position sends nothing.
     */
    ActionSheet.MenuItemClickListener genderSheetItemClickListener = new ActionSheet.MenuItemClickListener() {
        @Override
        public void onItemClick(int itemPosition) {
            switch (itemPosition) {
                case 0:
                    updateGender(1);
                    break;
                case 1:
                    updateGender(2);
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Handles the avatar upload reply. It keeps its own progress dialog, separate from the
     * activity field of the same name. onFailure and onSuccess dismiss the dialog created in
     * onStart, so they depend on onStart having run first.
     */
    private RequestCallBack<String> uploadCallBack = new RequestCallBack<String>() {
        LoadingProgress loginLoading;

        @Override
        public void onStart() {
            super.onStart();
            loginLoading = new LoadingProgress(UserInfoActivity.this, "上传头像...");
            loginLoading.show();
        }

        @Override
        public void onFailure(HttpException error, String msg) {
            loginLoading.dismiss();
            Toast.makeText(UserInfoActivity.this, "囧~出错了", Toast.LENGTH_LONG).show();
        }

        @Override
        public void onSuccess(ResponseInfo<String> responseInfo) {
            loginLoading.dismiss();
            LogUtil.d(TAG, "头像上传请求返回" + responseInfo.result);

            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject(responseInfo.result);
                // Status 1 means the upload was accepted. Any other status shows the server's
                // "msg" text, and the stored avatar stays unchanged.
                if (jsonObject.getInt("status") == 1) {
                    //头像上传成功，获取返回的头像名
                    String avatar = jsonObject.optString("data");
                    //将头像名存入本地userinfo
                    userInfo.avatar = avatar;
                    // The new name is written to the in-memory UserInfo and to local storage
                    // before the images are fetched. The last call loads imageUrl plus the name
                    // into the on-screen avatar.
                    UserInfoKeeper.writeAvatar(getApplication(), avatar);
                    MyAvatarUtil.saveAndShowAvatar(getApplication(), imageUrl + userInfo.bigAvatar, MyAvatarUtil.AVATAR_BIG, null);
                    MyAvatarUtil.saveAndShowAvatar(getApplication(), imageUrl + userInfo.hdAvatar, MyAvatarUtil.AVATAR_HD, null);
                    MyAvatarUtil.saveAndShowAvatar(getApplication(), imageUrl + userInfo.avatar, "", iv_avatar);
                } else {
                    Toast.makeText(UserInfoActivity.this, jsonObject.getString("msg"), Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_userinfo);

        // The order matters here. userInfo, sdf and the two base URLs must be set before
        // initComponent, which reads all of them to fill the views.
        mApplication = MfApplication.getApplication();
        userInfo = UserInfoKeeper.readUserInfo(this);
        loginLoading = new LoadingProgress(this, "");
        // "yyyy-MM-dd" is used both for the initial birthday text and for the text after a
        // successful birthday update, so the two always look the same.
        sdf = new SimpleDateFormat("yyyy-MM-dd");

        SharedPreferencesUtil sharedPreferencesUtil = SharedPreferencesUtil.getInstance(this);
        imageUrl = sharedPreferencesUtil.getImageUrl();
        apiUrl = sharedPreferencesUtil.getApiUrl();

        initComponent();
        bindEvent();
    }

    private void initComponent() {
        TextView tvTitle = (TextView) findViewById(R.id.tvTopTitle);
        tvTitle.setText("个人资料");

        iv_avatar = (ImageView) findViewById(R.id.ivAvatar);
        tv_name = (TextView) findViewById(R.id.tv_name);
        tv_gender = (TextView) findViewById(R.id.tv_gender);
        tv_birthday = (TextView) findViewById(R.id.tv_birthday);
        tv_profession = (TextView) findViewById(R.id.tv_profession);
        tv_city = (TextView) findViewById(R.id.tv_city);
        tv_intro = (TextView) findViewById(R.id.tv_intro);
        tv_mobile = (TextView) findViewById(R.id.tv_mobile);

        // The large avatar is loaded from the image host's base URL plus the stored name. If
        // either part changes, the URL built here changes with it.
        ImageLoader.getInstance().displayImage(imageUrl + userInfo.bigAvatar, iv_avatar, CommonUtil.avatarDisplayImageOptions());
        tv_name.setText(userInfo.nickname);
        tv_gender.setText(CommonUtil.genderStr(userInfo.gender));
        // Birthday is stored as seconds since the epoch, and values of 1000 or less count as
        // unset, so the label keeps its layout text. For example, 700000000 s becomes 700000000000
        // ms and is shown as a date in 1992.
        if (userInfo.birthday > 1000) {
            tv_birthday.setText(sdf.format(new Date(userInfo.birthday * 1000)));
        }
        if (!CommonUtil.isEmpty(userInfo.profession)) {
            tv_profession.setText(userInfo.profession);
        }
        if (!CommonUtil.isEmpty(userInfo.city)) {
            tv_city.setText(userInfo.city);
        }
        tv_intro.setText(userInfo.intro);
        tv_mobile.setText(userInfo.mobile);
    }

    private void bindEvent() {
        findViewById(R.id.ivTopLeftImg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.layoutAvatar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The theme is set just before the ActionSheet is built, so the sheet takes its
                // look from that style. The gender sheet does the same.
                setTheme(R.style.ActionSheetStyleIOS7);
                ActionSheet sheetView = new ActionSheet(UserInfoActivity.this);
                sheetView.setCancelButtonTitle("取消");
                // Row 0 (take photo) and row 1 (choose from album) map to takePhoto and pickPhoto
                // in mSheetItemClickListener. Reordering the items here would swap those actions.
                sheetView.addItems("拍照", "从手机相册选择");
                sheetView.setItemClickListener(mSheetItemClickListener);
                sheetView.setCancelableOnTouchMenuOutside(true);
                sheetView.showMenu();
            }
        });

        findViewById(R.id.name_bar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(UserInfoActivity.this, EditNameActivity.class);
                // Each editor gets the current value under its own DATA_KEY and is expected to
                // return the edited value under that same key, which onActivityResult reads.
                intent.putExtra(EditNameActivity.DATA_KEY, userInfo.nickname);
                startActivityForResult(intent, UPDATE_NAME);
            }
        });

        findViewById(R.id.intro_bar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(UserInfoActivity.this, EditIntroActivity.class);
                intent.putExtra(EditIntroActivity.DATA_KEY, userInfo.intro);
                startActivityForResult(intent, UPDATE_INTRO);
            }
        });

        findViewById(R.id.mobile_bar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(UserInfoActivity.this, EditMobileActivity.class);
                intent.putExtra(EditMobileActivity.DATA_KEY, userInfo.mobile);
                startActivityForResult(intent, UPDATE_MOBILE);
            }
        });

        findViewById(R.id.gender_bar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setTheme(R.style.ActionSheetStyleIOS7);
                ActionSheet sheetView = new ActionSheet(UserInfoActivity.this);
                sheetView.setCancelButtonTitle("取消");
                sheetView.addItems("男", "女");
                sheetView.setItemClickListener(genderSheetItemClickListener);
                sheetView.setCancelableOnTouchMenuOutside(true);
                sheetView.showMenu();
            }
        });

        findViewById(R.id.birthday_bar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //弹出日期选择器
                Calendar calendar = Calendar.getInstance();
                long birthday = userInfo.birthday;

                // If a birthday is stored, the picker opens on it. Otherwise it opens on a fixed
                // default. Calendar months start at zero, so 5 here is June.
                if (birthday > 1000) {
                    calendar.setTimeInMillis(birthday * 1000);
                } else {
                    calendar.set(1992, 5, 6);
                }
                int oYear = calendar.get(Calendar.YEAR);
                int oMonth = calendar.get(Calendar.MONTH);
                int oDay = calendar.get(Calendar.DAY_OF_MONTH);

                Dialog dateDialog = new DatePickerDialog(UserInfoActivity.this, new DatePickerDialog.OnDateSetListener() {
                    // A new listener is created each time the birthday row is tapped. This flag
                    // therefore allows at most one updateBirthday request per dialog opened, even
                    // if onDateSet is called more than once.
                    boolean flagIsExcuted = false;

                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        //用flagIsExcuted判断，只执行一次
                        if (!flagIsExcuted) {
                            updateBirthday(year, monthOfYear, dayOfMonth);
                            flagIsExcuted = true;
                        }
                    }
                }, oYear, oMonth, oDay);
                dateDialog.setTitle(R.string.select_date);
                dateDialog.show();
            }
        });

        findViewById(R.id.profession_bar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(UserInfoActivity.this, EditProfessionActivity.class);
                intent.putExtra(EditProfessionActivity.DATA_KEY, userInfo.profession);
                startActivityForResult(intent, UPDATE_PROFESSION);
            }
        });

        findViewById(R.id.city_bar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The city picker gets no current value. Its result carries a province and a city,
                // which onActivityResult joins and sends to the server.
                Intent intent = new Intent(UserInfoActivity.this, SelectCityProvinceActivity.class);
                startActivityForResult(intent, UPDATE_CITY);
            }
        });
    }

    /**
     * The local state changes only after the server confirms with status 1. On a network failure
     * or any other status, the old gender stays on screen and in storage, and a retry message is
     * shown.
     */
    private void updateGender(final int genderInt) {
        loginLoading.show();
        String url = apiUrl + "update_info";

        MyRequestParams params = new MyRequestParams();
        params.addQueryStringParameter("field", "gender");
        params.addQueryStringParameter("value", genderInt + "");
        // The base parameters are added after field and value, and the same is done for the
        // birthday and city requests.
        params.addBaseQueryStringParameter(context);

        HttpUtils http = new HttpUtils();
        http.send(HttpRequest.HttpMethod.GET, url, params, new RequestCallBack<String>() {
            @Override
            public void onFailure(HttpException e, String s) {
                loginLoading.dismiss();
                Toast.makeText(UserInfoActivity.this, "出错，请重试", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                loginLoading.dismiss();
                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(responseInfo.result);
                    if (jsonObject.getInt("status") == 1) {
                        Toast.makeText(UserInfoActivity.this, "已保存", Toast.LENGTH_SHORT).show();
                        // genderInt is final so the callback can capture it. The label text comes
                        // from the same CommonUtil.genderStr mapping that initComponent uses.
                        tv_gender.setText(CommonUtil.genderStr(genderInt));
                        userInfo.gender = genderInt;
                        UserInfoKeeper.writeUserInfo(mApplication, userInfo);
                    } else {
                        Toast.makeText(UserInfoActivity.this, "出错，请重试", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void updateBirthday(int year, int month, int day) {
        // getInstance starts from the current moment, and set replaces only year, month and day,
        // so the current time of day is kept. Dividing by 1000 gives whole seconds, the unit
        // initComponent and the picker expect when they multiply by 1000.
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, day);
        final long birthday = calendar.getTimeInMillis() / 1000;

        loginLoading.show();
        String url = apiUrl + "update_info";

        MyRequestParams params = new MyRequestParams();
        params.addQueryStringParameter("field", "birthday");
        params.addQueryStringParameter("value", birthday + "");
        params.addBaseQueryStringParameter(context);

        HttpUtils http = new HttpUtils();
        http.send(HttpRequest.HttpMethod.GET, url, params, new RequestCallBack<String>() {
            @Override
            public void onFailure(HttpException e, String s) {
                loginLoading.dismiss();
                Toast.makeText(UserInfoActivity.this, "出错，请重试", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                loginLoading.dismiss();
                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(responseInfo.result);
                    if (jsonObject.getInt("status") == 1) {
                        Toast.makeText(UserInfoActivity.this, "已保存", Toast.LENGTH_SHORT).show();
                        // The label is rebuilt from the seconds value that was sent, not from the
                        // picker fields, so it matches what a later restart will show.
                        tv_birthday.setText(sdf.format(new Date(birthday * 1000)));
                        userInfo.birthday = birthday;
                        UserInfoKeeper.writeUserInfo(mApplication, userInfo);
                    } else {
                        Toast.makeText(UserInfoActivity.this, "出错，请重试", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * city is the joined "province city" string built in onActivityResult. It is stored and shown
     * only after a status 1 reply.
     */
    private void updateCity(final String city) {
        loginLoading.show();
        String url = apiUrl + "update_info";

        MyRequestParams params = new MyRequestParams();
        params.addQueryStringParameter("field", "city");
        params.addQueryStringParameter("value", city);
        params.addBaseQueryStringParameter(context);

        HttpUtils http = new HttpUtils();
        http.send(HttpRequest.HttpMethod.GET, url, params, new RequestCallBack<String>() {
            @Override
            public void onFailure(HttpException e, String s) {
                loginLoading.dismiss();
                Toast.makeText(UserInfoActivity.this, "出错，请重试", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                loginLoading.dismiss();
                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(responseInfo.result);
                    if (jsonObject.getInt("status") == 1) {
                        Toast.makeText(UserInfoActivity.this, "已保存", Toast.LENGTH_SHORT).show();
                        tv_city.setText(city);
                        userInfo.city = city;
                        UserInfoKeeper.writeUserInfo(mApplication, userInfo);
                    } else {
                        Toast.makeText(UserInfoActivity.this, "出错，请重试", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every RESULT_OK result is passed on to doPhoto, whatever its request code. The checks
        // below are separate ifs rather than an else chain, so one result can match more than one
        // branch.
        if (resultCode == RESULT_OK) {
            //选择图片成功，之后要进行裁剪
            LogUtil.d("返回，并进入了", resultCode + "");
            doPhoto(requestCode, data);
        }
        // The crop screen signals success with its own result code. Its data holds the cropped
        // file path under "tempFile", which uploadAvatarAndSave reads.
        if (requestCode == CROP_PHOTO_REQUEST && resultCode == CropPictureActivity.CROP_PHOTO_OK) {
            //裁剪完成，之后要保存图片
            uploadAvatarAndSave(data);
        }
        // For these four editors the returned value is applied to the view and to local storage
        // without any request from this screen.
        if (requestCode == UPDATE_NAME && resultCode == EditNameActivity.UPADATE_OK) {
            String name = data.getStringExtra(EditNameActivity.DATA_KEY);
            tv_name.setText(name);
            userInfo.nickname = name;
            UserInfoKeeper.writeUserInfo(mApplication, userInfo);
        }
        if (requestCode == UPDATE_MOBILE && resultCode == EditMobileActivity.UPADATE_OK) {
            String mobile = data.getStringExtra(EditMobileActivity.DATA_KEY);
            tv_mobile.setText(mobile);
            userInfo.mobile = mobile;
            UserInfoKeeper.writeUserInfo(mApplication, userInfo);
        }
        if (requestCode == UPDATE_INTRO && resultCode == EditIntroActivity.UPADATE_OK) {
            String intro = data.getStringExtra(EditIntroActivity.DATA_KEY);
            tv_intro.setText(intro);
            userInfo.intro = intro;
            UserInfoKeeper.writeUserInfo(mApplication, userInfo);
        }
        if (requestCode == UPDATE_PROFESSION && resultCode == EditProfessionActivity.UPADATE_OK) {
            String profession = data.getStringExtra(EditProfessionActivity.DATA_KEY);
            tv_profession.setText(profession);
            userInfo.profession = profession;
            UserInfoKeeper.writeUserInfo(mApplication, userInfo);
        }
        if (requestCode == UPDATE_CITY && resultCode == SelectCityProvinceActivity.SELECT_OK) {
            String city = data.getStringExtra(SelectCityCityActivity.KEY_CITY);
            String province = data.getStringExtra(SelectCityCityActivity.KEY_PROVINCE);
            // Province and city are joined with one space, so "A" and "B" are sent and stored as
            // "A B". A missing extra would appear as the text "null".
            String cityStr = province + " " + city;
            updateCity(cityStr);
        }
    }

    private void uploadAvatarAndSave(Intent data) {
        String tempFile = data.getStringExtra("tempFile");
        LogUtil.d("裁剪返回", tempFile);

        //接收图片后，上传到头像上传接口，失败提示失败，错误提示失败～，成功。保存图片名称到userInfo
        MyRequestParams params = new MyRequestParams();
        // The cropped file is sent as the multipart field "image". The base parameters go in the
        // body because this request is a POST, unlike the GET updates.
        params.addBodyParameter("image", new File(tempFile));
        params.addBaseBodyParameter(context);

        HttpUtils http = new HttpUtils(60000);      //设置超时时间为1分钟
        // The reply is handled by the shared uploadCallBack, which shows and hides its own dialog.
        http.send(HttpRequest.HttpMethod.POST, apiUrl + "avatar_upload", params, uploadCallBack);
    }

    private void takePhoto() {
        //启动拍照,并保存到临时文件
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            Intent mIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // 在媒体库中插入一条图片记录
            ContentValues values = new ContentValues();
            photoUri = this.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            // 待上传展示的文件路径
            mIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            // The camera result may carry no data. doPhoto handles request code 1 by using the
            // photoUri saved here instead of reading data.
            startActivityForResult(mIntent, SELECT_PIC_BY_TACK_PHOTO);
        } else {
            Toast.makeText(getApplicationContext(), "内存卡不存在", Toast.LENGTH_SHORT).show();
        }
    }

    private void pickPhoto() {
        //打开手机中的相册
        Intent innerIntent = new Intent();
        innerIntent.setType("image/*");
        innerIntent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(innerIntent, SELECT_PIC_BY_PICK_PHOTO);
    }

    private void doPhoto(int requestCode, Intent data) {
        // Only the gallery path reads the Uri from data. For the camera path, photoUri is already
        // set by takePhoto. For any other request code, doPhoto falls through with whatever
        // photoUri currently holds.
        if (requestCode == SELECT_PIC_BY_PICK_PHOTO) {
            //pick图片
            if (data == null) {
                Toast.makeText(getApplicationContext(), "选择图片文件出错", Toast.LENGTH_SHORT).show();
                return;
            }
            photoUri = data.getData();
            if (photoUri == null) {
                Toast.makeText(getApplicationContext(), "选择图片文件出错", Toast.LENGTH_SHORT).show();
                return;
            }
        }
        //根据uri获取图片文件绝对路径
        picPath = GetImageAbsolutePathUtil.getPath(context, photoUri);
        // The extension check is case-sensitive and accepts only all-lowercase or all-uppercase
        // forms. For example, "a.jpg" and "a.JPG" pass, but "a.Jpg", a path with no extension or a
        // null path shows the error toast instead.
        if (picPath != null && (picPath.endsWith(".png") || picPath.endsWith(".PNG") || picPath.endsWith(".jpg") || picPath.endsWith(".JPG") || picPath.endsWith(".jpeg") || picPath.endsWith(".JPEG") || picPath.endsWith(".gif") || picPath.endsWith(".GIF") || picPath.endsWith(".bmp") || picPath.endsWith(".BMP"))) {

            //跳转到裁剪图片的Activity
            Intent intent = new Intent(this, CropPictureActivity.class);
            intent.putExtra("photo_path", picPath);
            // The crop result returns through onActivityResult with CROP_PHOTO_REQUEST, which
            // leads to uploadAvatarAndSave.
            startActivityForResult(intent, CROP_PHOTO_REQUEST);
        } else {
            Toast.makeText(getApplicationContext(), "选择图片文件不正确", Toast.LENGTH_SHORT).show();
        }
    }
}
