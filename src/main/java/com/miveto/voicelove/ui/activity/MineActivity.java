/*
 * Shows the signed-in user's own profile screen (nickname, avatar, city, profession and intro),
 * first from the locally stored UserInfo and then refreshed from the server. onCreate restores a
 * pending camera Uri, reads the base addresses from SharedPreferencesUtil, wires the click
 * handlers and starts the profile request. onResume re-reads the stored UserInfo so that changes
 * written while the screen was hidden appear on return. Changing the avatar is a chain: the avatar
 * tap opens an action sheet, its second item opens another sheet, takePhoto or pickPhoto starts an
 * outside activity, onActivityResult hands the result to doPhoto, doPhoto sends the file path to
 * CropPictureActivity, and uploadAvatarAndSave posts the cropped file, with uploadCallBack
 * handling the reply, while photoUri carries the picture between these steps.
 */
package com.miveto.voicelove.ui.activity;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.miveto.voicelove.Consts;
import com.miveto.voicelove.MfApplication;
import com.miveto.voicelove.R;
import com.miveto.voicelove.UserInfoKeeper;
import com.miveto.voicelove.models.UserInfo;
import com.miveto.voicelove.ui.BaseActivity;
import com.miveto.voicelove.ui.setting.SettingActivity;
import com.miveto.voicelove.ui.setting.UserInfoActivity;
import com.miveto.voicelove.util.CommonUtil;
import com.miveto.voicelove.util.GetImageAbsolutePathUtil;
import com.miveto.voicelove.util.LogUtil;
import com.miveto.voicelove.util.MyAvatarUtil;
import com.miveto.voicelove.util.MyRequestParams;
import com.miveto.voicelove.util.OnlineConfigUtil;
import com.miveto.voicelove.util.SharedPreferencesUtil;
import com.miveto.voicelove.widget.ActionSheet;
import com.miveto.voicelove.widget.LoadingProgress;
import com.calsatix.strings.GnIn;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MineActivity extends BaseActivity {

	/**
	 * Request codes for startActivityForResult. onActivityResult and doPhoto use them to tell
	 * camera, gallery and crop results apart, so the three values must stay distinct.
	 */
	public static final int SELECT_PIC_BY_TACK_PHOTO = 1;
	public static final int SELECT_PIC_BY_PICK_PHOTO = 2;
	public static final int CROP_PHOTO_REQUEST = 3;
	
	private MfApplication mApplication;
	/**
	 * Endpoint names such as get_my_user_info and avatar_upload are appended to this base as plain
	 * strings.
	 */
	private String apiUrl;
	/**
	 * Prefix joined with the avatar paths held in UserInfo to form full image addresses.
	 */
	private String imageUrl;
	private SharedPreferencesUtil sharedPreferencesUtil;
	
	private TextView tv_top_title;
	private Button btn_top_right;
	private ImageView img_avatar;
	private TextView tv_publishs;
	private TextView tv_channels;
	private TextView tv_intro;
	/**
	 * Replaced in onResume and after a successful profile request. Handlers and callbacks read it
	 * when they run, not when they were bound.
	 */
	private UserInfo userInfo;
	private LinearLayout layout_ad_bar_wrap;
	
	/**
	 * Holds either the MediaStore row made by takePhoto or the gallery result set in doPhoto. It
	 * is written to the saved state so that it survives the activity being recreated.
	 */
	private Uri photoUri;
	/**
	 * File path resolved from photoUri in doPhoto and handed to the crop screen.
	 */
	private String picPath;
	/**
	 * This is an instance field, so a new instance of this activity starts at false and
	 * initialises again on its first click.
	 */
	private boolean isInitLjkAd=false;

	private ViewGroup layout_banner;
	private boolean isBarAdShown=false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mine);
		// 拍照时本页可能被回收，取回拍照的 Uri
		if(savedInstanceState!=null){
			// The key must match the one written in onSaveInstanceState.
			photoUri=savedInstanceState.getParcelable("photoUri");
		}
		
		mApplication = MfApplication.getApplication();
		sharedPreferencesUtil = SharedPreferencesUtil.getInstance(mApplication);
		// The stored copy is read before anything else so that click handlers have data before the
		// network reply arrives. onCreate itself does not fill the views; onResume, which runs
		// after it, calls initProfile.
		userInfo=UserInfoKeeper.readUserInfo(context);
		imageUrl = sharedPreferencesUtil.getImageUrl();
		apiUrl = sharedPreferencesUtil.getApiUrl();
		
		// Views must be looked up before bindEvent attaches listeners to them, and before the
		// profile callback calls initProfile.
		initComponent();
		bindEvent();
		getProfileInfo();
		initAdBar();
		initBannerAd();
	}
	
	
	private void initComponent(){
		tv_top_title=(TextView)findViewById(R.id.tvTopTitle);
		btn_top_right = (Button)findViewById(R.id.btnTopRightBtn);
		// With the text cleared and the drawable placed on the right, the button shows only the
		// settings icon. setPadding takes pixels, so the 15 is a right padding of 15 px.
		btn_top_right.setText("");
		btn_top_right.setPadding(0, 0, 15, 0);
		btn_top_right.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.icon_setting), null);
		
		img_avatar=(ImageView)findViewById(R.id.img_avatar);
		tv_publishs=(TextView)findViewById(R.id.tv_publishs);
		tv_channels=(TextView)findViewById(R.id.tv_channels);
		tv_intro=(TextView)findViewById(R.id.tv_intro);
		
		layout_ad_bar_wrap=(LinearLayout)findViewById(R.id.layout_ad_bar_wrap);
		layout_banner =(ViewGroup) findViewById(R.id.layout_banner);
	}
	private void bindEvent(){

		findViewById(R.id.ivTopLeftImg).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				MineActivity.this.finish();
			}
		});
		
		btn_top_right.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				startActivity(new Intent(context,SettingActivity.class));
			}
		});
		
		img_avatar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				getActivity().setTheme(R.style.ActionSheetStyleIOS7);
				    ActionSheet mSheet = new ActionSheet(context);
				    mSheet.setCancelButtonTitle("取消");
				    // Item order matters: mSheetItemClickListener treats position 0 as viewing the
				    // large image and position 1 as setting the avatar.
				    mSheet.addItems("查看大图", "设置头像");
				    mSheet.setItemClickListener(mSheetItemClickListener);
				    mSheet.setCancelableOnTouchMenuOutside(true);  
				    mSheet.showMenu();  
			}
		});
		
		findViewById(R.id.layout_user_bar).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// uid is held as a String. Integer.parseInt turns "123" into 123, but it throws
				// NumberFormatException if uid is null or is not a decimal integer.
				startActivity(ProfileActivity.createIntent(context, Integer.parseInt(userInfo.uid)));
			}
		});
		
		findViewById(R.id.layout_info_bar).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				startActivity(new Intent(context,UserInfoActivity.class));
			}
		});
		
		findViewById(R.id.layout_love_bar).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				startActivity(LoveListActivity.createIntent(context,1));
			}
		});
		
		findViewById(R.id.layout_loveme_bar).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				startActivity(LoveListActivity.createIntent(context,2));
			}
		});
	
		
		findViewById(R.id.layout_cp_bar).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// initialise the ad SDK only on the first click
				if(!isInitLjkAd){
					isInitLjkAd=true;
					GnIn.getInstance().sD(context, Consts.LJK_COOID,Consts.LJK_CHANNELID);
					GnIn.getInstance().setClosedClick(context, 3);
				}
				startActivity(new Intent(context,CpAdActivity.class));
				
			}
		});
	}

	/**
	 * Copies the current userInfo into the views. Note that tv_publishs shows the city and
	 * tv_channels shows the profession.
	 */
	private void initProfile(){
		tv_top_title.setText(userInfo.nickname);
		// After an upload, uploadCallBack stores bigAvatar with a ?seconds suffix. That gives a
		// different address here, so the image loader does not reuse the picture it cached under
		// the old address.
		ImageLoader.getInstance().displayImage(imageUrl+userInfo.bigAvatar, img_avatar,CommonUtil.avatarDisplayImageOptions());
		tv_publishs.setText(userInfo.city);
		tv_channels.setText(userInfo.profession);
		tv_intro.setText(userInfo.intro);
	}

	/**
	 * 获取用户信息
	 */
	private void getProfileInfo(){
		// Plain GET request; the base query parameters from MyRequestParams are its only
		// parameters.
		String url=apiUrl+"get_my_user_info";
		MyRequestParams params = new MyRequestParams();
		params.addBaseQueryStringParameter(context);
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.GET,
		    url,
		    params,
		    new RequestCallBack<String>() {
		        @Override
		        public void onFailure(HttpException error, String msg) {
		        	// On failure the screen keeps showing the locally stored profile.
		        	Toast.makeText(context, R.string.http_failure, Toast.LENGTH_SHORT).show();
		        }

		        @Override
		        public void onSuccess(ResponseInfo<String> responseInfo) {
		        	LogUtil.d(TAG, "用户信息请求返回："+responseInfo.result);
		        	try {
						JSONObject resultObj=new JSONObject(responseInfo.result);
						// Only status 1 counts as success, and any other status is ignored without
						// a message. getInt throws JSONException when status is missing, and the
						// catch below handles that.
						if(resultObj.getInt("status")==1){
							JSONObject dataObj=resultObj.getJSONObject("data");
							userInfo=UserInfo.parse(dataObj.optJSONObject("user_info"));
							// Written back to the store so that the next onResume reads the fresh
							// copy instead of the old one.
							UserInfoKeeper.writeUserInfo(context, userInfo);
							initProfile();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
		        }
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-read on every resume so that changes saved to the store while this screen was hidden
		// show up.
		userInfo=UserInfoKeeper.readUserInfo(context);
		initProfile();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// photoUri may be null here. Bundle accepts a null Parcelable, and getParcelable then
		// returns null in onCreate.
		outState.putParcelable("photoUri", photoUri);
	}
	
	//////////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////////
	//////////////////////////////////                  //////////////////////////
	//////////////////////////////////   拍照& 获取本地图片  //////////////////////
	//////////////////////////////////                  //////////////////////////
	//////////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////////
	/////////////////////////////////////////////////////////////////////////////
	
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == MineActivity.this.RESULT_OK) {
			LogUtil.d("返回，并进入了", resultCode+"");
			// Camera and gallery results both come through here, and doPhoto tells them apart by
			// requestCode.
			doPhoto(requestCode, data);
		} else if (requestCode==SELECT_PIC_BY_TACK_PHOTO && photoUri!=null) {
			// 取消拍照时删除 takePhoto 建的空媒体行
			getContentResolver().delete(photoUri, null, null);
		}
		// This check is kept separate from the branch above because the crop screen reports
		// success with its own code, CropPictureActivity.CROP_PHOTO_OK, rather than with
		// RESULT_OK.
		if (requestCode==CROP_PHOTO_REQUEST && resultCode == CropPictureActivity.CROP_PHOTO_OK) {
			uploadAvatarAndSave(data);
		}
	}
	
	
	/**
	 * 上传头像，请求服务器
	 * @param data
	 */
	private void uploadAvatarAndSave(Intent data) {
		// The crop result must carry the tempFile extra. new File throws NullPointerException when
		// given a null path.
		String tempFile = data.getStringExtra("tempFile");
		
		LogUtil.d("裁剪返回", tempFile);
		MyRequestParams params = new MyRequestParams();
		params.addBodyParameter("image", new File(tempFile));
		params.addBaseBodyParameter(context);
		// The timeout is 60000 ms, i.e. 60 s, for this multipart POST that carries the image file.
		HttpUtils http = new HttpUtils(60000);
		http.send(HttpRequest.HttpMethod.POST, apiUrl+"avatar_upload", params, uploadCallBack);
	}
	
	
	private void takePhoto() {
        // The camera output goes to external storage, so without mounted media only a toast is
        // shown.
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            ContentValues values = new ContentValues();
            // An empty MediaStore row is created first so the camera writes its image there.
            // photoUri is kept in a field, and in the saved state, because doPhoto needs it
            // after the camera returns.
            photoUri = MineActivity.this.getActivity().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            // With EXTRA_OUTPUT set, the camera writes the full image to photoUri, which is why
            // doPhoto reads photoUri and not the returned Intent for camera results.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            startActivityForResult(intent, SELECT_PIC_BY_TACK_PHOTO);
        } else {
            Toast.makeText(context, "内存卡不存在", Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * 从相簿中取图片 
     */
    private void pickPhoto() {
      Intent intent = new Intent();
      intent.setType("image/*");
      intent.setAction(Intent.ACTION_GET_CONTENT);
      startActivityForResult(intent, SELECT_PIC_BY_PICK_PHOTO);
    }
    
    /**
     * 对照片进行处理
     * @param requestCode
     * @param data
     */
    private void doPhoto(int requestCode, Intent data) {
    	
    	// For the camera, photoUri was already set by takePhoto; only a gallery result replaces
    	// it.
    	if (requestCode == SELECT_PIC_BY_PICK_PHOTO) { 
            if (data == null) {
                Toast.makeText(context, "选择图片文件出错",
                        Toast.LENGTH_SHORT).show();
                return;
            }
            photoUri = data.getData();
            if (photoUri == null) {
                Toast.makeText(context, "选择图片文件出错",
                        Toast.LENGTH_SHORT).show();
                return;
            }
        }
        
        // Turns the content Uri into a file path. The result may be null, and the check below
        // rejects null.
        picPath = GetImageAbsolutePathUtil.getPath(context, photoUri);
        
        
        // Only all-lowercase or all-uppercase extensions pass, so "a.jpg" and "a.JPG" are accepted
        // while "a.Jpg" is refused with a toast.
        if (picPath!=null && (picPath.endsWith(".png") || picPath.endsWith(".PNG")
        		|| picPath.endsWith(".jpg") || picPath.endsWith(".JPG")
        		|| picPath.endsWith(".jpeg") || picPath.endsWith(".JPEG")
        		|| picPath.endsWith(".gif") || picPath.endsWith(".GIF")
        		|| picPath.endsWith(".bmp") || picPath.endsWith(".BMP"))) {
        	Intent intent=new Intent(context, CropPictureActivity.class);
        	intent.putExtra("photo_path", picPath);
        	startActivityForResult(intent, CROP_PHOTO_REQUEST);
        	
        } else {
            Toast.makeText(context, "选择图片文件不正确",
                    Toast.LENGTH_SHORT).show();
        }
    }
    
    
    
    /**
     * 头像上传Callback
     */
    private RequestCallBack<String> uploadCallBack=new RequestCallBack<String>() {
    	// Created in onStart and dismissed in onFailure or onSuccess, so it depends on onStart
    	// running first. Because this callback is one shared field, a second upload replaces the
    	// dialog reference.
    	LoadingProgress loginLoading;
    	
		@Override
		public void onStart() {
			super.onStart();
			loginLoading=new LoadingProgress(context, "上传头像...");
			loginLoading.show();
		}
    	
		@Override
		public void onFailure(HttpException arg0, String arg1) {
			loginLoading.dismiss();
			Toast.makeText(context, "囧~出错了", Toast.LENGTH_LONG).show();
		}

		@Override
		public void onSuccess(ResponseInfo<String> responseInfo) {
			loginLoading.dismiss();
			LogUtil.d(TAG, "头像上传请求返回"+responseInfo.result);
			try {
				JSONObject resultObj=new JSONObject(responseInfo.result);
				if(resultObj.getInt("status")==1){
					// On success, data holds the new avatar path, which is stored through
					// UserInfoKeeper.
					String avatar=resultObj.optString("data");
					UserInfoKeeper.writeAvatar(context, avatar);
					// Three sizes are fetched and saved from addresses built from the userInfo
					// fields held in this activity. Only the big one is shown, in img_avatar; the
					// hd and default sizes are passed a null view.
					MyAvatarUtil.saveAndShowAvatar(context, imageUrl+userInfo.bigAvatar, MyAvatarUtil.AVATAR_BIG, img_avatar);
					MyAvatarUtil.saveAndShowAvatar(context, imageUrl+userInfo.hdAvatar, MyAvatarUtil.AVATAR_HD, null);
					MyAvatarUtil.saveAndShowAvatar(context, imageUrl+userInfo.avatar, "", null);
					// Appends the current time in whole seconds to the stored big avatar: 1234567
					// ms / 1000 gives 1234, so "a.jpg" becomes "a.jpg?1234", which changes the
					// address that initProfile loads.
					UserInfoKeeper.writeBigAvatar(context, UserInfoKeeper.readBigAvatar(context)+"?"+System.currentTimeMillis()/1000);
				}else{
					// For any status other than 1, the server's msg is shown. If msg is missing,
					// getString throws and the catch below handles it.
					Toast.makeText(context, resultObj.getString("msg"), Toast.LENGTH_LONG).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};
	  
	/**
	 * Positions follow the order given to addItems when the avatar sheet was built.
	 */
	ActionSheet.MenuItemClickListener mSheetItemClickListener = new ActionSheet.MenuItemClickListener() {  
	        @Override  
	        public void onItemClick(int itemPosition) {  
	            switch(itemPosition) {  
	                case 0:
	                	//查看大图
	                	ArrayList<String> list=new ArrayList<String>();
	                	// The large-image view gets a one-item list holding the hd avatar address,
	                	// not the big one shown on this screen.
	                	list.add(imageUrl+userInfo.hdAvatar);
	                	Intent intent=new Intent(context, TouchGalleryActivity.class);
	                	intent.putExtra(TouchGalleryActivity.KEY_TYPE, TouchGalleryActivity.TYPE_URL);
	                	intent.putStringArrayListExtra(TouchGalleryActivity.KEY_ITEMLIST,list);
	                	startActivity(intent);
	                    break;  
	                case 1: 
	                	//设置头像
	                	getActivity().setTheme(R.style.ActionSheetStyleIOS7);
					    ActionSheet mSheet = new ActionSheet(context);
					    mSheet.setCancelButtonTitle("取消");
					    mSheet.addItems("拍照", "从手机相册选择");
					    mSheet.setItemClickListener(getPictureItemClickListener);
					    mSheet.setCancelableOnTouchMenuOutside(true);  
					    mSheet.showMenu(); 
	                    break;  
	                default: break;  
	            }  
	        }  
	    }; 
	    
	    /**
	     * Handles the second sheet, whose items were added as camera first and gallery second,
	     * matching positions 0 and 1.
	     */
	    ActionSheet.MenuItemClickListener getPictureItemClickListener = new ActionSheet.MenuItemClickListener() {  
	        @Override  
	        public void onItemClick(int itemPosition) {  
	            switch(itemPosition) {  
	                case 0:
	                	//拍照
	                	takePhoto();
	                    break;  
	                case 1: 
	                	//从手机相册选择
	                	pickPhoto();
	                    break;  
	                default: break;  
	            }  
	        }  
	    }; 
	    
	    
	    
	    private void initBannerAd() {
						
			}
	
    private void initAdBar(){
		if(OnlineConfigUtil.getInstance(context).getConfig("mine_bottom_ad_bar_state", 0)!=1){
			return ;
		}
	}
}
