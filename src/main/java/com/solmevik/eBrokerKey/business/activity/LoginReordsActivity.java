/*
 * Lists the login records of the UserBean passed in the intent under "userBean". It requests the
 * records with AppHttpRequest.getLoginRecords, parses the JSON array reply into LoginReordsBean
 * items, and gives them to the adapter. An AppEmptyLayout shows the loading, empty and error
 * states, and tapping it calls refreshData again.
 */
package com.solmevik.eBrokerKey.business.activity;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.solmevik.eBrokerKey.R;
import com.solmevik.eBrokerKey.business.adapter.LoginReordsAdapter;
import com.solmevik.eBrokerKey.business.bean.LoginReordsBean;
import com.solmevik.eBrokerKey.business.bean.UserBean;
import com.solmevik.eBrokerKey.business.util.CommonHandle;
import com.solmevik.eBrokerKey.common.api.AppHttpRequest;
import com.solmevik.eBrokerKey.common.api.OnResultListener;
import com.solmevik.eBrokerKey.common.api.vo.BaseVo;
import com.solmevik.eBrokerKey.common.util.StringUtils;
import com.solmevik.eBrokerKey.common.widget.AppEmptyLayout;
import com.solmevik.eBrokerKey.common.widget.ui.DividerItemDecoration;
import com.solmevik.eBrokerKey.frame.activity.AppActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginReordsActivity extends AppActivity {
    protected static final String TAG = "LoginReordsActivity";
    @BindView(R.id.toolbarTitle)
    TextView toolbarTitle;
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.recyclerview)
    RecyclerView recyclerview;
    @BindView(R.id.error_layout)
    AppEmptyLayout errorLayout;
    /**
     * One list instance is reused: it is cleared on each successful reply and the same object is
     * handed to the adapter.
     */
    private ArrayList<LoginReordsBean> list = new ArrayList<>();
    private LoginReordsAdapter adapter;
    private UserBean userBean;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_reords);
        ButterKnife.bind(this);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        initView();
    }

    private void initView() {
        // Requires the "userBean" extra; with no extras at all, getExtras() returns null and this
        // line throws.
        userBean = (UserBean) getIntent().getExtras().get("userBean");
        // The title is set only when the user code is non-empty, in the form brokerID(userCode);
        // otherwise the layout's title stays.
        if (!StringUtils.getIsEmpty(userBean.getUserCode())) {
            String userCode = CommonHandle.getUserCodeInfo(userBean);
            toolbarTitle.setText(userBean.getBrokerID() + "(" + userCode + ")");
        }
        errorLayout.setOnLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                refreshData();
            }
        });
        // 2: loading
        errorLayout.setErrorType(2);
        adapter = new LoginReordsAdapter(this);
        recyclerview.setHasFixedSize(true);
        recyclerview.setLayoutManager(new LinearLayoutManager(this));
        recyclerview.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));

        recyclerview.setAdapter(adapter);
        refreshData();
    }

    public void refreshData() {

        // Stores the returned request in the inherited client field; the reply arrives in
        // callback.
        client = AppHttpRequest.getLoginRecords(callback, this, userBean);
    }

    protected OnResultListener callback = new OnResultListener<BaseVo>() {
        @Override
        public void onSuccess(String string) {
            super.onSuccess(string);
            try {
                list.clear();
                // The reply must be a top-level JSON array; an element that is not an object makes
                // getJSONObject throw, and the catch block shows the error state.
                JSONArray objArray = new JSONArray(string);


                for (int i = 0; i < objArray.length(); i++) {
                    JSONObject jo = objArray.getJSONObject(i);
                    LoginReordsBean loginRecord = new LoginReordsBean();
                    // optString with "" as the default means a missing key gives an empty string
                    // instead of an error.
                    loginRecord.setAppId(jo.optString("APPID", ""));
                    loginRecord.setLocation(jo.optString("Location", ""));
                    loginRecord.setLoginId(jo.optString("LoginID", ""));
                    loginRecord.setLoginTime(jo.optString("LoginTime", ""));
                    loginRecord.setResult(jo.optString("Result", ""));
                    list.add(loginRecord);

                }
                // For example, a reply of "[]" leaves the list empty, which selects the no-data
                // state below.
                adapter.setmItems(list);
                if (list.isEmpty()) {
                    // 3: no data
                    errorLayout.setErrorType(3);
                } else {
                    // 4: hide the layout
                    errorLayout.setErrorType(4);
                }
            } catch (Exception e) {
                // 1: network error
                errorLayout.setErrorType(1);
            }
        }

        @Override
        public void onFailure(String strMsg) {
            // A transport failure shows the same error state as a parse failure, and tapping the
            // layout retries.
            errorLayout.setErrorType(1);
        }
    };
}
