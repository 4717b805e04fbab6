/*
 * Lets the user name a set of BLE models passed in by intent, attach a cropped portrait and upload
 * both. A tap on the portrait opens a popup; gallery (request 1) or camera (request 2) results go
 * to the system crop screen (request 30), which writes into imageUri, and loadCroppedPortrait
 * turns that image into a 120x120 JPEG held as Base64. The submit button runs checkModelName, and
 * only a free name leads to uploadModel, which builds one Node and command frame per model and
 * passes the JSON and portrait to BleCommandSender. The upload outcome returns through onResult,
 * while missing permissions go through onPermissionResult, with pickSource choosing which
 * permission to request. Shared fields such as modelName, subDevice, portraitBase64, imageUri and
 * canExit carry state between these steps.
 */
package com.zallatec.xqb.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.zallatec.xqb.R;
import com.zallatec.xqb.MyView.BoldBtnTopbar;
import com.zallatec.xqb.MyView.DialogHelper;
import com.zallatec.xqb.MyView.PopupHelper;
import com.zallatec.xqb.MyView.RoundImageView;
import com.zallatec.xqb.blelib.BleCommandSender;
import com.zallatec.xqb.callback.ActionCallback;
import com.zallatec.xqb.listener.DialogClickListener;
import com.zallatec.xqb.config.IntentKeys;
import com.zallatec.xqb.config.NetConfig;
import com.zallatec.xqb.http.RequestHeaders;

import com.zallatec.xqb.model.Article2;
import com.zallatec.xqb.model.Counter;
import com.zallatec.xqb.model.Margin;
import com.zallatec.xqb.model.Node;
import com.zallatec.xqb.util.ActivityStack;
import com.zallatec.xqb.util.ActivityUtil;
import com.zallatec.xqb.util.Base64Util;
import com.zallatec.xqb.util.BitmapFileUtil;
import com.zallatec.xqb.util.BitmapUtils;
import com.zallatec.xqb.util.HexUtils;
import com.zallatec.xqb.util.LogUtil2;
import com.zallatec.xqb.util.MemberSync;
import com.zallatec.xqb.util.PermissionUtil;
import com.zallatec.xqb.util.PrefsUtil;
import com.zallatec.xqb.util.ToastUtil;
import com.zallatec.xqb.util.VolleyErrorUtil;
import com.zallatec.xqb.xingqubangApp;
import com.wang.avi.AVLoadingIndicatorView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Acts as three callbacks at once: onClick serves the popup buttons, onResult receives the upload
 * outcome from BleCommandSender, and onPermissionResult continues the permission flow through
 * PermissionUtil.
 */
public class BLEModelsetPortraitActivity extends Activity implements View.OnClickListener,ActionCallback,PermissionUtil.PermissionCallback {
	TextView saveButton; 
	BoldBtnTopbar topBar;
	EditText modelNameInput;
    TextView titleView;
	RelativeLayout rootLayout;
	/**
	 * Camera output file, created by createTempImageFile under jylocation/temp with a random name;
	 * it stays null until permission 8 has been granted and that method has run.
	 */
	File tempFile;
	String tempFilePath;
	xingqubangApp app;
	String modelName;
	private RequestQueue requestQueue;
	private ProgressDialog progressDialog;
	boolean picReady = false;
	private RoundImageView portraitView = null;
	private String portraitPath;
	/**
	 * Target path for the saved 120x120 thumbnail; it shares its uuid with portraitPath and is set
	 * in createTempImageFile.
	 */
	private String thumbnailPath;
	/**
	 * Sent as the portrait in uploadModel; it stays "" until loadCroppedPortrait saves a
	 * thumbnail, and a later failed save leaves the previous value in place.
	 */
	private String portraitBase64="";
	private boolean isSaved = false;
	private boolean saveSuccess = false;
	private  PopupWindow picPopupWindow;	
    

	private Button selectPicButton;
	private Button cameraButton;
	private Button cancelButton;
	private TextView anchorView;
	private PopupHelper alertDialog;	
	private Button submitButton;
	private AVLoadingIndicatorView loadingIndicator;	
	/**
	 * Empty unless onCreate receives the "savemodel" action; with an empty list uploadModel sends
	 * zero items and a likeCount of 0.
	 */
	ArrayList<Counter> bleModels=new ArrayList<Counter>();
	/**
	 * The stack lets the errcode 4 path in checkModelName finish every registered screen at once.
	 */
	private ActivityStack activityStack = ActivityStack.getInstance(BLEModelsetPortraitActivity.this);	
    /**
     * Starts as the "sub_device" intent extra, which is null if the extra is absent, and becomes
     * the nickname in uploadModel.
     */
    private String subDevice;
    /**
     * Tells onPermissionResult(100) which permission to request: 1 requests permission 8 and 2
     * requests permission 4.
     */
    private int pickSource = 1;
    
    DialogClickListener retryListener = new DialogClickListener(){
    	
		// Retrying replaces subDevice with the app's sub-device type before checking the name again,
		// so the next upload's nickname carries that count.
		@Override
		public void onDialogClickOK(View v) {
			loadingIndicator.show();
			loadingIndicator.setVisibility(View.VISIBLE);				
			subDevice = "" + app.getSubDeviceType();
			checkModelName();
		}

		@Override
		public void onDialogClickCancel(View v) {

			
		}
    	
    };
    
    /**
	 * 上传进度条，按objectKey索引
	 */
   Map<String,ProgressBar> progressBars=new HashMap<String,ProgressBar>();

   public Handler progressHandler = new UploadProgressHandler();

   public Handler resultToastHandler = new UploadResultHandler();

   /**
    * Gates exitListener: onResult sets it false for "error" and true for "ok" and "more", so OK on
    * the dialog closes the screens only after those two.
    */
   private boolean canExit = true;
   DialogClickListener exitListener = new DialogClickListener(){

		@Override
		public void onDialogClickOK(View v) {
			if (canExit == true){
				// Closes the add screen through its static currentInstance before this screen, so
				// both disappear together.
				BLEModelAddActivity.currentInstance.finish();
				BLEModelsetPortraitActivity.this.finish();			
			}
			
		}

		@Override
		public void onDialogClickCancel(View v) {
		
			
		}
   	
   };   
   class UploadResultHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			Bundle data = msg.getData();
			String operation = data.getString("operation");
			String objectKey = data.getString("objectKey");
			super.handleMessage(msg);
			// The toast text joins operation and objectKey from the message Bundle, followed by
			// the success suffix.
			Toast.makeText(getApplicationContext(), operation+objectKey+"成功!", Toast.LENGTH_SHORT)
					.show();
		}
	}

	class UploadProgressHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle data = msg.getData();
			int current = data.getInt("current");
			int total = data.getInt("total");
			String objectKey = data.getString("objectKey");
			// Bars are looked up by the objectKey carried in the message, so the sender must use
			// the same key that was used to register the bar.
			ProgressBar bar = progressBars.get(objectKey);
			Log.i("uploadImage",  "key:" + objectKey);
			// Converts the byte counts to a whole percent: current 30 of total 120 gives 0.25, and
			// the bar is set to 25.
			double percent = 1.0 * current / total;
			bar.setProgress((int) (percent*100.0));
		}
	   	
   }   

    private String pendingMessage = "";
    /**
     * Two message codes are handled: 500 finishes the screen and 400 shows an alert with msg.obj
     * appended, so a 400 message needs a non-null obj; other codes pass straight to the base
     * handler.
     */
    private Handler messageHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
 
            switch (msg.what) {
            case 500:
    			finish();
            	break;
            case 400:
             	alertDialog.show("抱歉", "图片上传失败"+msg.obj.toString(), rootLayout, null, null, null, null);           
                break;  
               
            }
			super.handleMessage(msg);
		}
    	
    };   
    
    
   
    /**
     * createTempImageFile makes its own local uuid, so file names do not come from this field.
     */
    String uuid = UUID.randomUUID().toString();  
  
    /**
     * Request 30 has the crop written to imageUri, while request 3 has the cropped bitmap returned
     * inline in the result extras.
     */
    final int cropToFileRequest = 30;
    final int cropWithDataRequest = 3;
    /**
     * Holds the request 3 result because setPicToView reads the extras from this field rather than
     * from a parameter.
     */
    Intent returnedIntent = null;
    /**
     * Set by createTempImageFile to the URI of tempFile, so the camera output and the crop output
     * share one file.
     */
    Uri imageUri = null;
   
    
    private void initViews(Activity activity) {
    	
    	anchorView = (TextView) findViewById(R.id.pop_pub_view_model);    	
    	modelNameInput = (EditText) findViewById(R.id.etModelname); 
    	// The listener returns true and so consumes the touch; it therefore has to focus the
    	// field, show the cursor, clear the hint, place the cursor at the end and open the
    	// keyboard itself.
    	modelNameInput.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				modelNameInput.setCursorVisible(true);
				modelNameInput.setFocusable(true);
				modelNameInput.setFocusableInTouchMode(true);
				modelNameInput.requestFocus();
				modelNameInput.findFocus();
				modelNameInput.setHint("");
				modelNameInput.setSelection(modelNameInput.getText().toString().length());
				showKeyboard(v);
				return true;
			}
			
		});
    	topBar = (BoldBtnTopbar) findViewById(R.id.topTitle);
    	portraitView = (RoundImageView) findViewById(R.id.ivViewpic);
    	portraitView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Permission 8 must be granted before the popup opens; otherwise permission 8 is
				// requested, and when it is granted only the temp file is created, so the user has
				// to tap the portrait again.
				if (PermissionUtil.checkPermission(BLEModelsetPortraitActivity.this, 8) == 0) 
				{
					showPicPopup();
				} else {
					pickSource = 1;
				    onPermissionResult(100);
				}
				
			}
		});
        rootLayout = (RelativeLayout) findViewById(R.id.rlRoot);
        titleView = topBar.titleView;
        titleView.setText(getApplicationContext().getResources().getString(R.string.edit_mode));
        titleView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();				
			}
		});
        // The top bar's right button stays hidden, but the pick and crop flow still turns it off
        // and on as a marker of a pending picture.
        saveButton = topBar.rightButton;
        saveButton.setVisibility(View.GONE);
        submitButton = (Button) findViewById(R.id.BtSetHeaderUp);
        submitButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				// The name is read at click time and kept in modelName, where checkModelName's
				// params and uploadModel's title pick it up later.
				modelName = modelNameInput.getText().toString();
				if (TextUtils.isEmpty(modelName) ) {	
	             	ToastUtil.show(getApplicationContext().getResources().getString(R.string.input_pattern_name),BLEModelsetPortraitActivity.this);
				} else  if (app.getSex() == 2) {
					loadingIndicator.show();
					loadingIndicator.setVisibility(View.VISIBLE);				
					checkModelName();
				} else {
					loadingIndicator.show();
					loadingIndicator.setVisibility(View.VISIBLE);					
					checkModelName();
				}
				
			}
		});
        progressDialog = new ProgressDialog(this);
        View view =portraitView;

        int top = view.getTop();
        int screenWidth=ActivityUtil.getScreenWidth(this);//屏幕的宽
        int screenHeight=ActivityUtil.getScreenHeight(this);
        int width= screenWidth;
        if(screenWidth>=screenHeight){
        	width=screenHeight;
        }
        int left = (width-(int) (width*0.95))/2;
      

    }	
    
	/**
	 * 初始化弹出窗口的按钮控件，获得控件对象并为其增加监听器
	 */
    
    private void bindPopupButtons(View buttonLayout){
    	//获得弹出窗口中的按钮
    	cancelButton = (Button) buttonLayout.findViewById(R.id.btn_cancel);
    	selectPicButton = (Button) buttonLayout.findViewById(R.id.btn_selectpic);
    	cameraButton = (Button) buttonLayout.findViewById(R.id.btn_docamara);

    	//设置监听器
 
    	cancelButton.setOnClickListener(this);
    	selectPicButton.setOnClickListener(this);
    	cameraButton.setOnClickListener(this);

    }
   
  /**
   * Called only from checkModelName once the server reports the name as free; it packs the models
   * into an Article2 and hands it to BleCommandSender.
   */
  private void uploadModel()  {

	  Article2 articlejson=new Article2();
	  articlejson.setTitle(modelName);

	  // Sex 2 stamps both times with app.getMemberId(). Other values put the he_member_id
	  // preference, parsed as in checkModelName, into the update time field.
	  if (app.getSex() == 2) {
		  articlejson.setCreateTime(app.getMemberId());
		  articlejson.setUpdateTime(app.getMemberId());
	  } else {
		  articlejson.setCreateTime(app.getMemberId());
		  articlejson.setUpdateTime((long) Double.parseDouble(PrefsUtil.getString(getApplicationContext(), "he_member_id", "")));		  
	  }
	  articlejson.setNickname(subDevice);	  

	  articlejson.setSubtitle("");
	  articlejson.setLikeCount(bleModels.size());
	  
	  List<Node> items=new ArrayList<Node>();
	  for(int i =0;i<bleModels.size();i++){
		  Node node=new Node();
		  // Both the id and the size of a node are its list index, so the nodes for three models
		  // get 0, 1 and 2.
		  node.setId(i);
		  node.setSize(i);
		  node.setParentId(articlejson.getTimestamp());
		  List<Margin> children=new ArrayList<Margin>();
		  
		  // Each model becomes one Node with three Margins built from the three speeds, all
		  // sharing the same third argument n = (endTime - startTime) * 60. For endTime 5 and
		  // startTime 2, n is 180; it goes negative when startTime exceeds endTime.
		  int n = (bleModels.get(i).getEndTime() - bleModels.get(i).getStartTime()) * 60;
		  Margin    margin=new Margin(bleModels.get(i).getStretchSpeed(),0,n,1);
		  Margin    margin2=new Margin(bleModels.get(i).getFirstVibrationSpeed(),0,n,1);
		  Margin    margin3=new Margin(bleModels.get(i).getSecondVibrationSpeed(),0,n,1);
		  children.add(margin);
		  children.add(margin2);
		  children.add(margin3);
		  node.setChildren(children);
		  // The frame encodes the total count, the node index and the three margins; for the
		  // second of three models the call is buildCommandFrame(3, 1, children), and the frame's
		  // hex text with no separator becomes the node's name.
		  byte[] frame = BleCommandSender.buildCommandFrame(bleModels.size(), i, children);
		  String frameHex = HexUtils.toFormattedHex(frame, "");
		  node.setName(frameHex);
		  items.add(node);
	  }
      articlejson.setItems(items);

      articlejson.setPage(0);
      articlejson.setPageSize(0);
      String jsonString2 = new Gson().toJson(articlejson);
      // The JSON and the portrait Base64, which is still "" if no picture was processed, go to
      // BleCommandSender. This activity is passed as the callback, and onResult handles the
      // result strings.
      BleCommandSender bc = new BleCommandSender(this);
  	  bc.uploadModel(app, jsonString2, portraitBase64, this, true);
  }   


    /**
     * For request 3 the bitmap is read from the "data" extra of returnedIntent, so that field must
     * be set first; for request 30 the file at imageUri is loaded instead.
     */
    private void setPicToView(int requestCode) {
		LogUtil2.debug(tag, "setPicToView.requqestcode:"+requestCode);
        if(requestCode == cropWithDataRequest){
        Bundle extras = returnedIntent.getExtras();

        if (extras != null) {
            Bitmap bm = (Bitmap) extras.getParcelable("data");
        } else {
           ToastUtil.show(getApplicationContext().getResources().getString(R.string.get_picture_fail), getApplicationContext());
        }
        }else if(requestCode == cropToFileRequest){
        	loadCroppedPortrait();
        }
    }
    
    /**
     * Returns null when uri is null, the stream cannot be opened or decoding fails; I/O errors are
     * printed and swallowed, so callers only have to check for null.
     */
    private Bitmap decodeUriToBitmap(Uri uri) {
		Bitmap bitmap = null;
		if (uri != null) {
			ContentResolver cr = this.getApplicationContext()
					.getContentResolver();

			try {
				InputStream photoIs = cr.openInputStream(uri);
				Bitmap bitmap2 = BitmapFactory.decodeStream(photoIs);
				photoIs.close();
				if (bitmap2 != null) {
					LogUtil2.debug("decodeUriAsBitmap", "decodeUriAsBitmap height:"+bitmap2.getHeight());
					bitmap = bitmap2;
				}
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return bitmap;
	}
    
    private void showKeyboard(View view) {
    	  InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);  
    	  imm.showSoftInput(view, 0);
    	 }
   
    /**
     * Posts the name and a member_id before anything is uploaded. An errcode of 4 in "result"
     * tears down the local binding and finishes every activity in activityStack. Otherwise a
     * data.result of "0" means the name is free and starts uploadModel, and any other value means
     * it is taken. A parse failure ends in the server error toast. The name-taken, parse-error and
     * network-error paths call loadingIndicator.hide(), and the upload callback makes the same call
     * later.
     */
    private void checkModelName() {
   	 // The POST goes to MainActivity.apiUrl plus the check path, and Volley runs both listeners on
   	 // the main thread, where the UI calls inside them are made.
   	 StringRequest stringRequest = new StringRequest(Request.Method.POST,  MainActivity.apiUrl + NetConfig.CHECK_MODEL_NAME_PATH,   
  		   
  	    	new Response.Listener<String>()    {
                 @Override   
  	         public void onResponse(String response) {
  	    			LogUtil2.debug("", "checkmodelname:" + response);
  	        		try {  	    				
  	    				
  	    				JSONObject json = new JSONObject(response);
  	    				// A missing result object or errcode throws JSONException, which ends in
  	    				// the catch below with the server error toast.
  	    				int errcode = json.getJSONObject("result").getInt("errcode");
  	    				if (errcode == 4) {

  	    		 			// Clears the product code, sex, mobile and token on the app
  	    		 			// object, resets the home data and syncs the member before finishing
  	    		 			// all registered activities.
  	    		 			ToastUtil.show(getApplicationContext().getResources().getString(R.string.binding_other_already), getApplicationContext());        
  	    					app.setProductCode(null);
  	    			        app.setSex(0);
  	    			        app.setMobile("");
  	    			        app.setToken("");
  	    					// Resets MainActivity through its static instance and selects tab 1,
  	    					// so MainActivity must still be alive when this branch runs.
  	    					MainActivity.instance.parentFragment.loadFragments(null);
  	    	                MainActivity.tabLayout.getTabAt(1).select();  
  	    			        MemberSync.sync(getApplicationContext(), app);  	    					
  	                        activityStack.finishAll();  
  	    				} else {
  	    						    				
  		        			// The check result is compared as the string "0", so a numeric 0 in
  		        			// the JSON passes only if getString renders it as "0".
  		        			JSONObject resultJson =  json.getJSONObject("data");
  		    				String result = resultJson.getString("result");
  			    			
  		    			 	if (result.equals("0")) {

  		    			 	    // uploadModel runs inside this try block, so any exception it
  		    			 	    // throws, such as a failed parse of he_member_id, also ends in the
  		    			 	    // catch with the server error toast.
  		    			 	    uploadModel();

  		    			 	} else {
  		    			 		
  		    			 		ToastUtil.show(getApplicationContext().getResources().getString(R.string.pattern_name_isalready), getApplicationContext());      		    			 		
  		    			 		LogUtil2.debug("BLEModelsetPortraitActivity", "checkmodelname 组合模式名称已存在");
  								loadingIndicator.hide();    		    			 		
  		    			 	}
  	    				}

  	    			} catch (Exception e) {
  		    			LogUtil2.error("BLEModelsetPortraitActivity", "checkmodelname json err:" + e.getMessage());
  	                	ToastUtil.show(getApplicationContext().getResources().getString(R.string.server_error),getApplicationContext());
  						loadingIndicator.hide();  	    					
  	        		}
  	    			
  	          }  
  		 },
  	     new Response.ErrorListener() {
  	         @Override    
  	         public void onErrorResponse(VolleyError error)   {    
  	    		  // A null or empty message shows no toast; the server error text gets a long
  	    		  // toast and any other message a short one, and the indicator is hidden in every
  	    		  // case.
  	    		  String errorMessage = VolleyErrorUtil.getErrorMessage(error,getApplicationContext());
  	    		  if ((errorMessage != null)&&(errorMessage.length() > 0)) {   
  	    			  if (errorMessage.equals(getApplicationContext().getResources().getString(R.string.server_error))) {
  	    	        	 ToastUtil.showLong(getApplicationContext().getResources().getString(R.string.server_error),getApplicationContext());
  	    			  } else {
  	    				  ToastUtil.show(errorMessage, getApplicationContext());
  	    			  }
	    			  
  	    		  }
  	    		  loadingIndicator.hide();
  	    		  
  	         }
  	     })   
  	{   
  	         @Override   
  	         public Map<String, String> getHeaders() {   
  	     	        // Every request carries the headers built by RequestHeaders from the
  	     	        // application context.
  	     	        Map<String,String> headers = RequestHeaders.buildHeaders(getApplicationContext());
  	     	        return headers;
  	         }   
  	         

  	     
  	         @Override   
  	         protected Map<String, String> getParams() {   
  	             //在这里设置需要post的参数
  	        	 Map<String,String> params = new HashMap<String,String>();
  	        	 // Read from the USER_ID_KEY preference with a default of 0, and sent only in the
  	        	 // sex 2 branch below.
  	        	 long member_id = PrefsUtil.getLong(getApplicationContext(), IntentKeys.USER_ID_KEY, 0L);

	           	   params.put("model_name", modelName);
	           	   // Sex 2 sends the numeric MEMBER_ID preference. Any other value sends
	           	   // he_member_id, which is stored as a string and parsed through double, so
	           	   // "12345.0" is sent as 12345. With the empty default, parseDouble throws
	           	   // NumberFormatException.
	           	   if (app.getSex() == 2) {
	           	        params.put("member_id", "" + member_id);	           		   
	           	   } else {
	           		    long m = (long)Double.parseDouble(PrefsUtil.getString(getApplicationContext(), "he_member_id", ""));
		           	    params.put("member_id", "" + m);	           		   		   
	           	   }
                   
                   return params;
                                     
  	                     
  	         }   

  	 };   
  	 // Queuing returns at once; the name check and any upload that follows happen later in the
  	 // listeners.
  	 requestQueue.add(stringRequest);
  
    }
    
    /**
     * A new popup is inflated on each call, and its buttons are rebound so the click handlers
     * refer to the current window.
     */
    private void showPicPopup() {
    	WindowManager winowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    	LayoutInflater layoutInflater = LayoutInflater.from(this);
    	View buttonLayout = layoutInflater.inflate(R.layout.activity_add_model_pic, null);
    	bindPopupButtons(buttonLayout);
    	int width = winowManager.getDefaultDisplay().getWidth(); 
     	// The popup spans the full display width and wraps its height; being focusable and
     	// touchable outside, with a background drawable, lets a tap outside dismiss it.
     	picPopupWindow = new PopupWindow(buttonLayout,width,ViewGroup.LayoutParams.WRAP_CONTENT);
    	picPopupWindow.setFocusable(true);
    	picPopupWindow.setOutsideTouchable(true);
    	picPopupWindow.setBackgroundDrawable(new BitmapDrawable());
    	picPopupWindow.setAnimationStyle(R.style.mypopwindow_anim_style);
        picPopupWindow.showAsDropDown(anchorView);
    }

    /**
     * Disables saveButton until loadCroppedPortrait finishes a successful save; the result returns
     * as request 1.
     */
    private void pickImageFromGallery() {
    	Log.i("onClick","btn_select");
		Intent i = new Intent(Intent.ACTION_PICK, null);
		saveButton.setEnabled(false);
		i.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		startActivityForResult(i, 1);
  	
    }
    
    private void takePhotoWithCamera() {
	  	 saveButton.setEnabled(false);   	    	 
	  	 Log.i("onClick","btn_camara");
	  	 Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	  	 // The camera writes to tempFile, and case 2 of onActivityResult checks that this file
	  	 // exists before cropping it.
	  	 i.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFile)); 
	  	 startActivityForResult(i, 2);
    }
    
    String tag = "BLEModelsetPortraitActivity";
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
        // Any result other than RESULT_OK, cancellation included, skips all handling, including
        // the base class call at the end.
        if (resultCode != RESULT_OK) return; // 取消拍照/选图/裁剪时不再处理
        switch (requestCode) {
        case 1:


            if (returnedIntent != null) {

				// The picked gallery URI is cropped with request 30, so the output is written into
				// imageUri.
				startPhotoZoom(returnedIntent.getData(), cropToFileRequest);
            } 
            break;
        case 2:

	           if (tempFile != null && tempFile.exists()) {
	     			// The captured file is cropped with request 30, and because imageUri points at
	     			// the same file, the crop overwrites the camera image.
	     			startPhotoZoom(Uri.fromFile(tempFile),cropToFileRequest);

	           } else {

	        	   ToastUtil.show(getApplicationContext().getResources().getString(R.string.picture_null), getApplicationContext());  
	           }

            break;
        case 3:
			if(returnedIntent!=null){
	        	// Kept in the field so that setPicToView can read the inline bitmap.
	        	this.returnedIntent=returnedIntent;
				setPicToView(3);
	        }
            break;
        case cropToFileRequest:
        	// With a temp file prepared, the crop is read from imageUri; otherwise the result
        	// intent's data URI is used, and a null URI throws inside the try and is printed only
        	// in debug builds.
        	if(imageUri != null){
        		setPicToView(cropToFileRequest);
        	}else if(returnedIntent != null){
                try{
			     imageUri = returnedIntent.getData();
                 LogUtil2.debug(tag, "imageUri:" + imageUri.toString());

         		 setPicToView(cropToFileRequest);
	                }catch(Exception e){
					if (LogUtil2.DEBUG) {
						e.printStackTrace();
					}
				}
                  
			}
        	break;
 
		}
        super.onActivityResult(requestCode, resultCode, returnedIntent);
    }
    


    /**
     * 读取裁剪之后的图片，保存缩略图并转为base64
     */
    private void loadCroppedPortrait() {
		// Decodes the whole crop, shrinks it to a 120x120 thumbnail and saves that to
		// thumbnailPath; only a successful save updates the view, portraitBase64 and saveButton.
		Bitmap bitmap = decodeUriToBitmap(imageUri);
		if (bitmap != null) {
		      Bitmap smPortrait = BitmapUtils.createMiniThumb(bitmap, 120, 120, false);	 		    
	    
		      saveSuccess = BitmapFileUtil.saveBitmap(smPortrait, thumbnailPath);	    

		      if (saveSuccess) {
               
			
		          if (smPortrait != null) {	  
		       	   // The view shows the full cropped bitmap, while the upload gets the smaller
		       	   // thumbnail.
		       	   Drawable drawable = new BitmapDrawable(bitmap);
		       	   portraitView.setImageDrawable(drawable);
           
		          }  

		          ByteArrayOutputStream stream = new ByteArrayOutputStream(); 
		          // JPEG at quality 60 keeps the Base64 string short for the upload body.
		          smPortrait.compress(Bitmap.CompressFormat.JPEG, 60, stream);
           
		          byte [] b=stream.toByteArray(); 

		          portraitBase64 = new String(Base64Util.encode(b));

		          LogUtil2.debug("", "portrait base64:" + portraitBase64.length() + "   " + portraitBase64);            
		          saveButton.setEnabled(true);               
			
		      } else {
		    	  ToastUtil.show(getApplicationContext().getResources().getString(R.string.save_picture_fail), getApplicationContext());
		      }
		} else {
			ToastUtil.show(getApplicationContext().getResources().getString(R.string.get_picture_fail), getApplicationContext());
		}
    }	    
   
  /**
   * Opens the system crop screen at a 1:1 ratio with 720x720 output; request 30 writes the result
   * to imageUri and returns no data, while any other code asks for the bitmap inline in the "data"
   * extra.
   */
  public void startPhotoZoom(Uri uri, int requestCode) {
		LogUtil2.debug(tag, "startPhotoZoom.uri"+uri);
		Intent intent = new Intent("com.android.camera.action.CROP");
		try {
			intent.setDataAndType(uri, "image/*");
			// crop为true是设置在开启的intent中设置显示的view可以剪裁
			intent.putExtra("crop", "true");
			intent.putExtra("aspectX", 1); // aspectX aspectY 是宽高的比例
			intent.putExtra("aspectY", 1);
			intent.putExtra("scale", true);

			// outputX outputY 是剪裁图片的宽高
			intent.putExtra("outputX", 720);
			intent.putExtra("outputY", 720);
			if (requestCode == cropToFileRequest) {
				intent.putExtra("return-data", false);// 设置为不返回数据
				intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri); // 裁剪结果输出到imageUri
				LogUtil2.debug(tag, "startPhotoZoom imageUri:" + imageUri);
				intent.putExtra("outputFormat",Bitmap.CompressFormat.JPEG.toString());// 固定返回图片格式
			} else {
				intent.putExtra("return-data", true);// 设置为返回数据
				intent.putExtra("outputFormat",Bitmap.CompressFormat.JPEG.toString());// 固定返回图片格式
			}

			intent.putExtra("noFaceDetection", true); // 关闭面部识别

		} catch (Exception e) {
			if (LogUtil2.DEBUG) {
				e.printStackTrace();
			}
		}
		// Started even if setting the extras failed, so the crop screen may open with only some of
		// its options.
		startActivityForResult(intent, requestCode);
	}
    
	@Override
	public void onClick(View v) {
		  Log.i("onClick vid",String.valueOf(v.getId()));
			switch (v.getId()) {
			case R.id.btn_selectpic:
				picPopupWindow.dismiss();
				if (PermissionUtil.checkPermission(this, 8) == 0) {
					pickImageFromGallery();					
				} else {
					pickSource = 1;
				    onPermissionResult(100);
				}
				
				break;
			case R.id.btn_cancel:
				picPopupWindow.dismiss();
				break;
			case R.id.btn_docamara:
				picPopupWindow.dismiss();
				if (PermissionUtil.checkPermission(this, 8) == 0) {
					// Permission 8 is checked before 4, so with neither granted only 8 is
					// requested and the camera needs another tap after that.
					if (PermissionUtil.checkPermission(this, 4) == 0) {
						takePhotoWithCamera();		
					} else {
						pickSource = 2;
						onPermissionResult(100);							
					}
				} else {
					pickSource = 1;
					onPermissionResult(100);					
				}
				break;
			}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_header);
		// Registered so that activityStack.finishAll() in checkModelName closes this screen too.
		activityStack.addActivity(BLEModelsetPortraitActivity.this);
        app = (xingqubangApp)this.getApplication();
	    requestQueue = Volley.newRequestQueue(this);

		Intent intent = getIntent();
		// Looked up before initViews runs, since the click listeners and retry paths show and hide
		// this indicator.
		loadingIndicator = (AVLoadingIndicatorView) findViewById(R.id.aviWoHeTaMM);
		subDevice =  intent.getStringExtra("sub_device");
		
		if("savemodel".equals(intent.getAction())){
			// The extra is cast unchecked to ArrayList of Counter; a missing extra leaves null,
			// which uploadModel cannot loop over.
			bleModels = (ArrayList<Counter>) intent.getSerializableExtra("BLEModels");
		}
		alertDialog =  new PopupHelper(this);
		// The temp file is created now only if permission 8 is already granted; otherwise tempFile
		// and imageUri stay null until onPermissionResult(8) runs.
		if (PermissionUtil.checkPermission(this, 8) == 0) {
			createTempImageFile();				
		} else {
			pickSource = 1;
			onPermissionResult(100);			
		}
		initViews(this);

	}

	   /**
	    * Each call makes a fresh uuid, so the portrait, thumbnail and temp paths change every
	    * time; any old temp file with that name is deleted, missing folders are created, and an
	    * empty file is made before imageUri is pointed at it.
	    */
	   private void createTempImageFile() {
	     	String uuid = UUID.randomUUID().toString();  
	    	portraitPath = Environment.getExternalStorageDirectory().getPath()
					+ File.separator + "jylocation/" + uuid + ".jpg";
	    	thumbnailPath = Environment.getExternalStorageDirectory().getPath()
					+ File.separator + "jylocation/" + uuid + "_sm.jpg";	    	
					tempFilePath = Environment
							.getExternalStorageDirectory().getPath()
							+ File.separator
							+ "jylocation"
							+ File.separator
							+ "temp"
							+ File.separator
							+ uuid
							+ ".jpg";
					LogUtil2.debug(tag, "filepath:"+tempFilePath);
					tempFile = new File(tempFilePath);
					if (tempFile.exists()) {
						tempFile.delete();
					}
					if (!tempFile.getParentFile().exists()) {
						// 当文件的目录不存在时，一次性创建多个目录（文件夹）
						tempFile.getParentFile().mkdirs();
					}
					if (!tempFile.exists()) {
						try {
							tempFile.createNewFile();
						} catch (IOException e) {
							if (LogUtil2.DEBUG) {
								e.printStackTrace();
							}
						}
					}
					imageUri = Uri.fromFile(tempFile);	        
	    }   
	   /**
	    * Hands the system result to PermissionUtil, which reports back through onPermissionResult
	    * on this activity.
	    */
	   @Override
	  	public void onRequestPermissionsResult(int requestCode,
	  			String permissions[], int[] grantResults) {
	  		PermissionUtil.onRequestPermissionsResult(this,requestCode,permissions,grantResults,
	  		this);
	  	}

	    /**
	     * "ok" closes this screen and the add screen. "error" sets canExit false, so OK on the
	     * duplicate-name dialog leaves both screens open for another name. "more" shows the
	     * add_model_more message for sex 2 or 1, and any other sex shows no dialog.
	     * "exit" only calls hide(), and unknown strings do nothing.
	     */
	    @Override
	    public void onResult(String result) {
	    	if (result.equals("ok")) {
				canExit = true;
				loadingIndicator.hide();
	    		// The add screen is closed through its static currentInstance, so it must still
	    		// exist when the upload succeeds.
	    		BLEModelAddActivity.currentInstance.finish();
	    		this.finish();
	    		
	    	} else if (result.equals("error")){
				canExit = false;
	    	    new DialogHelper(this, exitListener ).showOkDialog(getApplicationContext().getResources().getString(R.string.same_model_name_exists), getApplicationContext().getResources().getString(R.string.system_prompt), null);	    		
				loadingIndicator.hide();
	    	} else if (result.equals("exit")) {
				loadingIndicator.hide();	    		
	    	} else if (result.equals("more")){

				canExit = true;	    		

	    		// With canExit already true, OK on this dialog closes both screens through
	    		// exitListener.
	    		DialogHelper dproblem = new DialogHelper(this, exitListener );		    	    

	    	    
			    if (app.getSex() == 2) {
			    	dproblem.showOkDialog(getApplicationContext().getResources().getString(R.string.add_model_more_women), getApplicationContext().getResources().getString(R.string.system_prompt), null);	    		
			    	
			    } else if (app.getSex() == 1) {
			    	dproblem.showOkDialog(getApplicationContext().getResources().getString(R.string.add_model_more_man), getApplicationContext().getResources().getString(R.string.system_prompt), null);	    		    	
			    }
				loadingIndicator.hide();
			    
	    	}

	    }

		/**
		 * Code 8 prepares the temp file and code 4 opens the camera; 100 is this class's own
		 * trigger for requesting the permission chosen by pickSource, and other codes do nothing.
		 */
		@Override
		public void onPermissionResult(int requestCode) {	
			if (requestCode == 8) {
				createTempImageFile();	    
			} else if (requestCode == 4) {   
				takePhotoWithCamera();
			} else if (requestCode == 100) {
				if (pickSource == 1) {
					PermissionUtil.requestPermission(this, 8);   						
				} else if (pickSource == 2) {
					PermissionUtil.requestPermission(this, 4);   	 				
				}
			}
		}		
	    
}
