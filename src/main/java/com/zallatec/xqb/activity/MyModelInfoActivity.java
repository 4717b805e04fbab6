/*
 * Shows a saved model's usage history and lets the user replay the model or clear that history. On
 * creation it reads the model from the launching intent, builds the views, posts a request for the
 * model's usage records keyed by member id and the model's timestamp, and registers a receiver
 * that repeats that load whenever the showuserrecords broadcast arrives. Tapping a record, the
 * raise icon or the start icon fetches a model's package commands and turns them into an Article2
 * of Node items. If a Bluetooth service is present, the sub-device type allows it and the device
 * is not charging, it opens PlayByVoiceActivity with that model. The clear button asks for
 * confirmation and then posts a delete request. All three requests share one Volley queue that
 * onDestroy stops, and an errcode of 4 in any reply resets the app's session and finishes the
 * activities held by the activity stack.
 */
package com.zallatec.xqb.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.zallatec.xqb.MyView.DialogHelper;
import com.zallatec.xqb.MyView.TitleLayout;
import com.zallatec.xqb.R;
import com.zallatec.xqb.adapter.OldUsedModelAdapter;
import com.zallatec.xqb.model.Article2;
import com.zallatec.xqb.model.Node;
import com.zallatec.xqb.model.PackageCommands;
import com.zallatec.xqb.model.UseRecords;
import com.zallatec.xqb.blelib.BleCommandSender;
import com.zallatec.xqb.config.NetConfig;
import com.zallatec.xqb.http.RequestHeaders;

import com.zallatec.xqb.listener.DialogClickListener;
import com.zallatec.xqb.util.ActivityUtil;
import com.zallatec.xqb.util.ActivityStack;
import com.zallatec.xqb.util.LogUtil2;
import com.zallatec.xqb.util.MemberSync;
import com.zallatec.xqb.util.ToastUtil;
import com.zallatec.xqb.util.VolleyErrorUtil;
import com.zallatec.xqb.xingqubangApp;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyModelInfoActivity extends AppCompatActivity {
    private TextView emptyView;
    private TextView hrView;
    private Button clearButton;
    private AVLoadingIndicatorView loadingView;
    TitleLayout titleLayout;
    TextView modelNameView;
    ListView oldTimesList;
    ImageView schemeRaiseView;
    ImageView startView;
    /**
     * Built by showUseRecords over the useRecords list of that moment; deleteUseRecords notifies
     * it after clearing the list.
     */
    OldUsedModelAdapter recordAdapter;
    /**
     * The model from the intent extra "model", or an empty Article2 when the extra is absent; its
     * timestamp is the model_id sent by the records and delete requests and the default id for
     * replay.
     */
    Article2 model;
    xingqubangApp app;
    private RequestQueue requestQueue;

    /**
     * Filled only by loadUseRecords, in the order of the server's data array; position i in the
     * list view maps to index i here, which the item click handler relies on.
     */
    List<UseRecords> useRecords = new ArrayList<>();
    /**
     * Cleared and refilled from each package-commands reply before the playable model is built
     * from it.
     */
    List<PackageCommands> commands = new ArrayList<>();

    Intent intent;
    private String lastModelId = "";

    /**
     * onCreate adds this activity here, which is what lets finishAll on errcode 4 reach this
     * screen.
     */
    private ActivityStack activityStack = ActivityStack.getInstance(this);

    //接收通知广播
    private BroadcastReceiver usageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is checked again here even though the filter admits only this one; a
            // match starts a fresh server load, not a local redraw.
            if (intent.getAction().equals("com.zallatec.xqb.showuserrecords")) {
                loadUseRecords();
            }
        }
    };

    /**
     * Passes the application context to ActivityUtil.registerOwnReceiver; onDestroy unregisters
     * through the application context, so both sides must keep using the same context.
     */
    private void registerUsageReceiver() {
        //创建IntentFilter
        IntentFilter mFilter = new IntentFilter();
        //设置广播的类型
        mFilter.addAction("com.zallatec.xqb.showuserrecords");
        //注册广播
        ActivityUtil.registerOwnReceiver(this.getApplicationContext(), usageReceiver, mFilter);
    }

    /**
     * Posts modelId to the package-commands endpoint and, on success, builds a playable model from
     * the reply. The response handler first hides the loading indicator, then takes one of three
     * routes: errcode 4 resets the session, a failure to read result or errcode shows server_error
     * from the outer catch, and anything else runs the inner block, whose own failures show
     * model_data_null.
     */
    private void requestModelCommands(final String modelId) {
        LogUtil2.debug("model_id", "" + modelId);
        // The request is a POST, so model_id travels in the body built by getParams below, not in
        // the URL.
        StringRequest request = new StringRequest(Request.Method.POST, MainActivity.apiUrl + NetConfig.GET_PACKAGE_COMMANDS_PATH, new Response.Listener<String>() {

            @Override
            public void onResponse(String s) {
                loadingView.hide();
                try {
                    LogUtil2.info("MyModelInfoActivity", "getItemCommands responseBody:" + s);
                    JSONObject jsonObject = new JSONObject(s);
                    // A missing result object or errcode field throws here and lands in the outer
                    // catch, showing server_error.
                    JSONObject result = jsonObject.getJSONObject("result");
                    int errcode = result.getInt("errcode");
                    // errcode 4 is handled as the binding_other_already case. It clears device,
                    // account and member id, resyncs the member, and finishes every activity held
                    // by activityStack, including this one.
                    if (errcode == 4) {
                        ToastUtil.show(getApplicationContext().getResources().getString(R.string.binding_other_already), getApplicationContext());
                        app.setProductCode(null);
                        app.setSex(0);
                        app.setProductCode("");
                        app.setToken("");
                        MainActivity.instance.parentFragment.loadFragments(null);
                        MainActivity.tabLayout.getTabAt(1).select();
                        MemberSync.sync(getApplicationContext(), app);
                        activityStack.finishAll();
                    } else {
                        try {
                            JSONArray array = jsonObject.getJSONArray("data");
                            // The list is cleared before refilling so commands from an earlier tap
                            // do not pile up.
                            commands.clear();
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject jobj = array.getJSONObject(i);
                                // Each element goes to the PackageCommands constructor; if one
                                // throws, the rest of the reply is abandoned and the inner catch
                                // shows model_data_null.
                                PackageCommands r = new PackageCommands(jobj);
                                commands.add(r);
                            }
                            Article2 playModel = null;
                            // With an empty or missing data array, playModel stays null. The inner
                            // catch below is what turns that case into the model_data_null toast.
                            if (commands != null && commands.size() > 0) {
                                playModel = new Article2();
                                List<Node> items = new ArrayList<>();
                                // setLikeCount receives the number of commands, e.g. a data array
                                // of 3 entries gives 3.
                                playModel.setLikeCount(commands.size());
                                for (int i = 0; i < commands.size(); i++) {
                                    Node node = new Node();
                                    if (commands.get(i) != null) {
                                        // Steps and command are set only for a non-empty command. The
                                        // time is always copied.
                                        if (commands.get(i).getCommands() != null && commands.get(i).getCommands().length() > 0) {
                                            String command = commands.get(i).getCommands();
                                            // The raw command string becomes both the node's name
                                            // and, after BleCommandSender.parseSpeedSteps, its
                                            // children.
                                            node.setChildren(BleCommandSender.parseSpeedSteps(command));
                                            node.setName(command);
                                        }
                                        node.setId(commands.get(i).getPackageIndex());
                                        items.add(node);
                                    }
                                }
                                playModel.setItems(items);
                            }
                            // A null Bluetooth service means nothing is connected: the user is
                            // told to link a device, a connectbleonly broadcast is sent, and the
                            // built model is dropped.
                            if (app.getBluetoothService() != null) {
                                // Sub-device types 0 and 1 refuse playback with link_device_first,
                                // before the charging state is checked.
                                if (app.getSubDeviceType() == 0 || app.getSubDeviceType() == 1) {
                                    ToastUtil.show(getApplicationContext().getResources().getString(R.string.link_device_first), MyModelInfoActivity.this);
                                } else {
                                    if (app.isCharging()) {
                                        ToastUtil.show(getApplicationContext().getResources().getString(R.string.charging_statues), getApplicationContext());
                                    } else {
                                        // Title and timestamps come from this screen's model, not
                                        // from the reply, so the player shows this model's name
                                        // even when a history record's id was requested.
                                        playModel.setTitle(model.getTitle());
                                        playModel.setTimestamp(model.getTimestamp());
                                        playModel.setUpdateTime(model.getUpdateTime());
                                        playModel.setCreateTime(model.getCreateTime());
                                        Intent intent = new Intent(MyModelInfoActivity.this, PlayByVoiceActivity.class);

                                        Bundle bundle = new Bundle();
                                        // These three extras are the whole hand-off to
                                        // PlayByVoiceActivity; Article2 and the Node items inside
                                        // it must stay Serializable for putSerializable to carry
                                        // them.
                                        bundle.putInt("status", 1);
                                        bundle.putBoolean("history", true);
                                        bundle.putSerializable("model", playModel);
                                        intent.putExtras(bundle);
                                        startActivity(intent);

                                        LogUtil2.log("blecommandmodelnew" + playModel.toString());
                                    }
                                }
                            } else {
                                ToastUtil.show(getApplicationContext().getResources().getString(R.string.link_ble_device), MyModelInfoActivity.this);
                                // Only an action is set on this intent, so any receiver registered
                                // for connectbleonly can handle it.
                                Intent intent = new Intent("com.zallatec.xqb.connectbleonly");
                                getApplicationContext().sendBroadcast(intent);
                            }
                        } catch (Exception ex) {
                            ToastUtil.show(getApplicationContext().getResources().getString(R.string.model_data_null), MyModelInfoActivity.this);
                            Log.d("MyModelInfoActivity", "MyModelInfoActivity error: " + ex.getMessage());
                        }
                    }
                } catch (Exception ex) {
                    ToastUtil.show(getApplicationContext().getResources().getString(R.string.server_error), MyModelInfoActivity.this);
                    Log.d("MyModelInfoActivity", "MyModelInfoActivity error: " + ex.getMessage());
                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // VolleyErrorUtil turns the error into a message; a null or empty message shows
                // nothing, the server_error text is shown with the activity context, and any other
                // message uses the application context.
                String errMsg = VolleyErrorUtil.getErrorMessage(volleyError, getApplicationContext());
                if (errMsg != null && errMsg.length() > 0) {
                    if (errMsg.equals(getApplicationContext().getResources().getString(R.string.server_error)))
                        ToastUtil.show(getApplicationContext().getResources().getString(R.string.server_error), MyModelInfoActivity.this);
                    else
                        ToastUtil.show(errMsg, getApplicationContext());
                }
                // The indicator is hidden on every error path, including when no message is shown.
                loadingView.hide();
            }
        }) {

            @Override
            public Map<String, String> getHeaders() {
                // Volley calls this when it sends the request, not when the request object is
                // built.
                Map<String, String> headers = RequestHeaders.buildHeaders(getApplicationContext());
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                //在这里设置需要post的参数
                Map<String, String> params = new HashMap<String, String>();
                // Prefixing with an empty string turns a null modelId into the text "null" instead
                // of throwing.
                params.put("model_id", "" + modelId);
                return params;
            }
        };

        // No retry policy is set here, so Volley's default applies, unlike in deleteUseRecords.
        requestQueue.add(request);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (xingqubangApp) getApplication();
        setContentView(R.layout.activity_my_model_info);
        // The intent must be stored before initViews, which reads the type and model extras from
        // it; initViews must also run before loadUseRecords, whose request needs the queue and
        // model that initViews sets up.
        intent = getIntent();
        initViews();
        activityStack.addActivity(MyModelInfoActivity.this);
        loadUseRecords();
        // The receiver is registered only after the first load has been queued.
        registerUsageReceiver();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters on the application context to match registerUsageReceiver; stopping the
        // queue then halts the dispatchers that carry this activity's requests.
        getApplicationContext().unregisterReceiver(usageReceiver);  //注销广播
        requestQueue.stop();
    }

    private void initViews() {
        // The queue is created first because every click handler set up below sends through it.
        requestQueue = Volley.newRequestQueue(this);
        titleLayout = (TitleLayout) findViewById(R.id.activity_option_toolbar);
        // The type extra picks the title: "0" gives ilike_love, "1" gives ilike_boredom, and any
        // other value or no extra keeps the layout's own title.
        if (intent != null && intent.getStringExtra("type") != null && intent.getStringExtra("type").length() > 0) {
            if (intent.getStringExtra("type").equals("0"))
                titleLayout.setTitle(getApplicationContext().getResources().getString(R.string.ilike_love));
            else if (intent.getStringExtra("type").equals("1"))
                titleLayout.setTitle(getApplicationContext().getResources().getString(R.string.ilike_boredom));
        }
        titleLayout.titleBar.setBackgroundColor(Color.WHITE);
        // An empty Article2 is the fallback so later calls on model never meet null; with no
        // extra, its default timestamp is what is sent as model_id.
        model = new Article2();
        if (intent != null && intent.getSerializableExtra("model") != null)
            model = (Article2) intent.getSerializableExtra("model");
        emptyView = (TextView) findViewById(R.id.em_data);
        // Tapping the empty-state text retries the records load.
        emptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadUseRecords();
            }
        });
        modelNameView = (TextView) findViewById(R.id.tvModelName);
        modelNameView.setText(model.getTitle());
        oldTimesList = (ListView) findViewById(R.id.lvOldtimes);
        hrView = (TextView) findViewById(R.id.tvHr4);
        schemeRaiseView = (ImageView) findViewById(R.id.ivSchemeRaise);
        startView = (ImageView) findViewById(R.id.ivStart);
        schemeRaiseView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With history present, the raise icon replays the model id of the last record,
                // the one at size - 1, e.g. index 2 of three records. Without history it falls
                // back to the screen model's timestamp, the same id the start icon sends.
                if (useRecords != null && useRecords.size() > 0) {
                    requestModelCommands(useRecords.get((useRecords.size() - 1)).getModelId());
                } else {
                    requestModelCommands("" + model.getTimestamp());
                }
            }
        });
        startView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the raise icon and the list rows, this never consults the history.
                requestModelCommands("" + model.getTimestamp());
            }
        });
        loadingView = (AVLoadingIndicatorView) findViewById(R.id.aviWoHeTaMM);
        // Shown before the first load and hidden by that load's response or error listener.
        loadingView.show();
        loadingView.setVisibility(View.VISIBLE);
        clearButton = (Button) findViewById(R.id.clear_model_used);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing is offered only when history exists; otherwise model_comment_null is
                // shown and no request is sent.
                if (useRecords != null && useRecords.size() > 0) {
                    DialogHelper dialogHelper = new DialogHelper(MyModelInfoActivity.this, dialogListener);
                    dialogHelper.showOkCancelDialog(getApplicationContext().getResources().getString(R.string.empty_old_time_records), getApplicationContext().getResources().getString(R.string.system_prompt), view);
                } else
                    ToastUtil.show(getApplicationContext().getResources().getString(R.string.model_comment_null), getApplicationContext());
            }
        });
    }

    /**
     * OK sends the delete request and cancel does nothing. As a field initialiser it already
     * exists when initViews hands it to DialogHelper.
     */
    DialogClickListener dialogListener = new DialogClickListener() {
        @Override
        public void onDialogClickOK(View view) {
            deleteUseRecords();
        }

        @Override
        public void onDialogClickCancel(View view) {
        }

    };

    /**
     * Posts member id and model timestamp to the delete endpoint and, when the reply's data
     * contains "ok", empties the local history without reloading it from the server. Any other
     * data value leaves the list as it was and shows no message.
     */
    private void deleteUseRecords() {
        StringRequest request = new StringRequest(Request.Method.POST, MainActivity.apiUrl + NetConfig.DELETE_OLD_BLE_COMMANDS_PATH, new Response.Listener<String>() {

            @Override
            public void onResponse(String s) {
                loadingView.hide();
                try {
                    LogUtil2.info("MyModelInfoActivity", "delete_myoldble_commands responseBody:" + s);
                    JSONObject jsonObject = new JSONObject(s);
                    JSONObject result = jsonObject.getJSONObject("result");
                    int errcode = result.getInt("errcode");
                    // Same session reset as in requestModelCommands.
                    if (errcode == 4) {
                        ToastUtil.show(getApplicationContext().getResources().getString(R.string.binding_other_already), getApplicationContext());
                        app.setProductCode(null);
                        app.setSex(0);
                        app.setProductCode("");
                        app.setToken("");
                        MainActivity.instance.parentFragment.loadFragments(null);
                        MainActivity.tabLayout.getTabAt(1).select();
                        MemberSync.sync(getApplicationContext(), app);
                        activityStack.finishAll();
                    } else {
                        try {
                            // contains is a substring test, so any data text holding "ok" counts
                            // as success; a missing data field throws and is only logged.
                            if (jsonObject.getString("data").contains("ok")) {
                                useRecords.clear();
                                // The adapter is notified after the list is cleared, then the
                                // screen switches to the empty view.
                                recordAdapter.notifyDataSetChanged();
                                emptyView.setVisibility(View.VISIBLE);
                                oldTimesList.setVisibility(View.GONE);
                                hrView.setVisibility(View.GONE);
                                ToastUtil.show(getApplicationContext().getResources().getString(R.string.clear_model_comment_success), MyModelInfoActivity.this);
                                Log.d("MyModelInfoActivity", "delete_myoldble_commands success ");
                            }
                        } catch (Exception ex) {
                            Log.d("MyModelInfoActivity", "delete_myoldble_commands error: " + ex.getMessage());
                        }
                    }
                } catch (Exception ex) {
                    ToastUtil.show(getApplicationContext().getResources().getString(R.string.server_error), MyModelInfoActivity.this);
                    Log.d("MyModelInfoActivity", "delete_myoldble_commands error: " + ex.getMessage());
                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                String errMsg = VolleyErrorUtil.getErrorMessage(volleyError, getApplicationContext());
                if (errMsg != null && errMsg.length() > 0) {
                    if (errMsg.equals(getApplicationContext().getResources().getString(R.string.server_error)))
                        ToastUtil.show(getApplicationContext().getResources().getString(R.string.server_error), MyModelInfoActivity.this);
                    else
                        ToastUtil.show(errMsg, getApplicationContext());
                }
                loadingView.hide();
            }
        }) {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = RequestHeaders.buildHeaders(getApplicationContext());
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                //在这里设置需要post的参数
                Map<String, String> params = new HashMap<String, String>();
                params.put("member_id", "" + app.getMemberId());
                params.put("model_id", "" + model.getTimestamp());
                return params;
            }
        };
        // The first attempt times out after 20000 ms; Volley's DefaultRetryPolicy then adds
        // timeout × 1.0 to the timeout, so the single retry waits up to 40000 ms.
        request.setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1.0F));
        requestQueue.add(request);
    }

    /**
     * Posts member id and model timestamp to the counts endpoint, rebuilds useRecords from the
     * data array and redraws through showUseRecords. A reply without a usable data array switches
     * to the empty view.
     */
    private void loadUseRecords() {
        StringRequest request = new StringRequest(Request.Method.POST, MainActivity.apiUrl
                + NetConfig.GET_BLE_MODEL_COUNTS_PATH, new Response.Listener<String>() {

            @Override
            public void onResponse(String s) {
                // Hidden first so the indicator stops whichever branch follows.
                loadingView.hide();
                try {
                    LogUtil2.info("MyModelInfoActivity", "getUseRecords responseBody:" + s);
                    JSONObject jsonObject = new JSONObject(s);
                    JSONObject result = jsonObject.getJSONObject("result");
                    int errcode = result.getInt("errcode");
                    // Same session reset as in requestModelCommands.
                    if (errcode == 4) {
                        ToastUtil.show(getApplicationContext().getResources().getString(R.string.binding_other_already), getApplicationContext());
                        app.setProductCode(null);
                        app.setSex(0);
                        app.setProductCode("");
                        app.setToken("");
                        MainActivity.instance.parentFragment.loadFragments(null);
                        MainActivity.tabLayout.getTabAt(1).select();
                        MemberSync.sync(getApplicationContext(), app);
                        activityStack.finishAll();
                    } else {
                        try {
                            JSONArray array = jsonObject.getJSONArray("data");
                            if (useRecords != null && useRecords.size() > 0) {
                                useRecords.clear();
                                useRecords = null;
                            }
                            // A new list replaces the old one, so the adapter bound earlier keeps
                            // the old list object and showUseRecords has to build a new adapter
                            // rather than notify the old one.
                            useRecords = new ArrayList<>();
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject jobj = array.getJSONObject(i);
                                UseRecords r = new UseRecords(jobj);
                                useRecords.add(r);
                            }
                            showUseRecords();
                        } catch (Exception ex) {
                            Log.d("MyModelInfoActivity", "MyModelInfoActivity error: " + ex.getMessage());
                            // Reached when data is missing or not an array, or a record fails to
                            // parse.
                            emptyView.setVisibility(View.VISIBLE);
                            oldTimesList.setVisibility(View.GONE);
                            hrView.setVisibility(View.GONE);
                        }
                    }
                } catch (Exception ex) {
                    // A reply whose result or errcode cannot be read is only logged here, with no
                    // toast, unlike the other two requests.
                    Log.d("MyModelInfoActivity", "MyModelInfoActivity error: " + ex.getMessage());
                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                String errMsg = VolleyErrorUtil.getErrorMessage(volleyError, getApplicationContext());
                if (errMsg != null && errMsg.length() > 0) {
                    if (errMsg.equals(getApplicationContext().getResources().getString(R.string.server_error)))
                        ToastUtil.show(getApplicationContext().getResources().getString(R.string.server_error), MyModelInfoActivity.this);
                    else
                        ToastUtil.show(errMsg, getApplicationContext());
                }
                loadingView.hide();
            }
        }) {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = RequestHeaders.buildHeaders(getApplicationContext());
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                //在这里设置需要post的参数
                Map<String, String> params = new HashMap<String, String>();
                // deleteUseRecords sends the same two keys with the same values.
                params.put("member_id", "" + app.getMemberId());
                params.put("model_id", "" + model.getTimestamp());
                return params;
            }
        };

        requestQueue.add(request);
    }

    /**
     * With records, shows the list and its separator, binds a new adapter, sizes the list to fit
     * every row and wires row clicks; with none, shows only the empty view.
     */
    private void showUseRecords() {
        if (useRecords != null && useRecords.size() > 0) {
            emptyView.setVisibility(View.GONE);
            oldTimesList.setVisibility(View.VISIBLE);
            hrView.setVisibility(View.VISIBLE);
            recordAdapter = new OldUsedModelAdapter(getApplicationContext(), useRecords);
            oldTimesList.setAdapter(recordAdapter);
            // Must follow setAdapter, since setListViewHeight measures rows through the adapter
            // and returns early without one.
            setListViewHeight(oldTimesList);
            oldTimesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    loadingView.show();
                    // The click reads the useRecords field at tap time and sends that record's
                    // model id; the indicator is shown first and is hidden by the commands reply
                    // or error.
                    requestModelCommands(useRecords.get(i).getModelId());
                }
            });
        } else {
            emptyView.setVisibility(View.VISIBLE);
            oldTimesList.setVisibility(View.GONE);
            hrView.setVisibility(View.GONE);
        }

    }

    /**
     * Sets the list's height to the sum of every row's measured height plus the dividers between
     * rows, so the list shows all rows without scrolling itself; e.g. three rows of 60 px with a 1
     * px divider give 60 × 3 + 1 × 2 = 182 px.
     */
    public void setListViewHeight(ListView listView) {
        // 获取ListView对应的Adapter
        ListAdapter listAdapter = listView.getAdapter();
            if (listAdapter == null) {
                return;
            }
            int totalHeight = 0;
            // Each row is inflated fresh with no convertView and measured with measure(0, 0),
            // which passes an UNSPECIFIED spec for both width and height.
            for (int i = 0, len = listAdapter.getCount(); i < len; i++) {
                // listAdapter.getCount()返回数据项的数目
                View listItem = listAdapter.getView(i, null, listView);
                // 计算子项View的宽高
                listItem.measure(0, 0);
                // 统计所有子项的总高度
                totalHeight += listItem.getMeasuredHeight();
            }
            // getLayoutParams returns the params object the ListView already holds; handing it
            // back through setLayoutParams requests a new layout with the new height.
            ViewGroup.LayoutParams params = listView.getLayoutParams();
            // Called only from showUseRecords with at least one record, so count - 1 is never
            // negative on that path.
            params.height = totalHeight
                    + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
            // listView.getDividerHeight()获取子项间分隔符占用的高度
            // params.height最后得到整个ListView完整显示需要的高度
            listView.setLayoutParams(params);
    }
}
