/*
 * Static helpers for network requests, key-library lookups and user-facing text. getClientInfo,
 * getXmlInfo and the device-token requests send HTTP calls whose replies land in the three static
 * listener fields. doReqDeviceToken and doReqDeviceTokenByUser walk the user list returned by the
 * key API and fill the single shared deviceTokenInfo on AppContext.getApiInfo() before each send.
 * Each request then goes either over HTTP, when getRestfulStatusInfo finds the broker marked
 * restful in the XML-derived logo list, or through the native ReqDeviceToken. doErrorMess turns
 * error keys into localized toasts from the messages.xml asset, and the remaining helpers mask
 * user codes and store per-account aliases in preferences.
 */
package com.solmevik.eBrokerKey.business.util;

import com.ebroker.struct.UserField;
import com.google.gson.Gson;
import com.solmevik.eBrokerKey.AppContext;
import com.solmevik.eBrokerKey.business.bean.EventBean;
import com.solmevik.eBrokerKey.business.bean.LogoBean;
import com.solmevik.eBrokerKey.business.bean.MDeviceTokenField;
import com.solmevik.eBrokerKey.business.bean.UserBean;
import com.solmevik.eBrokerKey.common.api.AppHttpRequest;
import com.solmevik.eBrokerKey.common.api.OnResultListener;
import com.solmevik.eBrokerKey.common.api.vo.BaseVo;
import com.solmevik.eBrokerKey.common.util.DateUtil;
import com.solmevik.eBrokerKey.common.util.PreferenceUtil;
import com.solmevik.eBrokerKey.common.util.StringUtils;
import com.solmevik.eBrokerKey.common.util.log.LogUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CommonHandle {
    protected static final String TAG = "CommonHandle";
    /**
     * Handles the client-info reply as a JSON object. Missing "ip", "location" or "time_zone" keys
     * become empty strings rather than failing, and setAllInfo runs only after all three are
     * stored. A parse error is logged only when it has a message.
     */
    protected static OnResultListener<BaseVo>callback = new OnResultListener<BaseVo>() {
        @Override
        public void onSuccess(String response) {
            super.onSuccess(response);
            try {
                JSONObject object = new JSONObject(response);
                ApiInfo.setCLIENTIP(object.optString("ip", ""));
                ApiInfo.setLOCATION(object.optString("location", ""));
                ApiInfo.setTIMEZONE(object.optString("time_zone", ""));
                AppContext.getApiInfo().setAllInfo();
                LogUtils.i(TAG, "getClientIP,success,"+response);
            } catch (Exception e) {
                if (e.getMessage()!=null)
                    LogUtils.e(TAG, "getClientIP,"+e.getMessage());
            }
        }

        @Override
        public void onFailure(String msg) {
            LogUtils.e(TAG, "getClientIP,"+msg);
        }
    };

    /**
     * Keeps the raw XML text under "Logo_Info" without parsing it here, marks the XML as
     * initialised and posts EventBean(3) so listeners can react to the new data.
     */
    protected static OnResultListener<BaseVo>xmlCallback= new OnResultListener<BaseVo>() {
        @Override
        public void onSuccess(String response) {
            super.onSuccess(response);
            try {
                AppContext.set("Logo_Info", response);
                AppContext.setIsinitXml(true);
                EventBus.getDefault().post(new EventBean(3));
                LogUtils.i(TAG, "getXMLInfo,success");
            } catch (Exception e) {
                if (e.getMessage()!=null)
                    LogUtils.e(TAG, "getXMLInfo,"+e.getMessage());
            }
        }

        @Override
        public void onFailure(String msg) {
            if(msg!=null&&!msg.isEmpty())
                LogUtils.e(TAG, "getXMLInfo,"+msg);
        }
    };
    /**
     * Decodes the token reply with Gson. Only errorCode 0 updates anything; any other code is just
     * logged.
     */
    protected static OnResultListener<BaseVo>deviceTokenCallback = new OnResultListener<BaseVo>() {
        @Override
        public void onSuccess(String response) {
            super.onSuccess(response);
            try {
                Gson gson = new Gson();
                MDeviceTokenField deviceTokenField = gson.fromJson(response, MDeviceTokenField.class);
                if (deviceTokenField.errorCode==0) {
                    // NEWDEVICEID is written at most once. That happens on the first reply with
                    // status 1 and a non-empty deviceID other than "unknown". While nothing is
                    // stored yet, any other reply switches ApiInfo to the old device ID instead.
                    if (deviceTokenField.status==1&&!StringUtils.isEmpty(deviceTokenField.deviceID)&&StringUtils.isEmpty(PreferenceUtil.getString("NEWDEVICEID",""))&&!"unknown".equals(deviceTokenField.deviceID)){
                            //记录新的deviceID
                        PreferenceUtil.commitString("NEWDEVICEID", deviceTokenField.deviceID);
                    } else if (StringUtils.isEmpty(PreferenceUtil.getString("NEWDEVICEID",""))){
                        AppContext.getApiInfo().usedOldDeviceID();
                    }
                    // The decoded field is handed to the key library in every errorCode-0 case,
                    // whichever branch above ran.
                    AppContext.getKeyApi().UpdateDeviceTokenData(deviceTokenField);
                    LogUtils.i(TAG, "UpdateDeviceTokenData");
                    return;
                }
                LogUtils.i(TAG, "getDeviceToken,"+deviceTokenField.toString());
            } catch (Exception e) {
                if (e.getMessage()!=null)
                    LogUtils.e(TAG, "getDeviceToken,"+e.getMessage());
            }
        }

        @Override
        public void onFailure(String msg) {
            LogUtils.e(TAG, "getDeviceToken,"+msg);
        }
    };

    /**
     * Joins up to the first three comma-separated parts and skips parts that are blank after
     * trimming. Parts are appended untrimmed, and anything past the third is dropped. For example,
     * "Hong Kong, ,Asia" splits into "Hong Kong", " " and "Asia" and gives "Hong Kong,Asia". A
     * null or empty input gives "".
     */
    public static String getLocationInfo(String location) {
        String locationInfo = "";
        if (location!=null&&!location.isEmpty()){
            String[]arr=location.split(",");
            if (arr.length>0&&!arr[0].trim().isEmpty())
                locationInfo+=arr[0];
            if (arr.length>1&&!arr[1].trim().isEmpty()) {
                if (locationInfo.isEmpty())
                    locationInfo+=arr[1];
                else
                    locationInfo+=","+arr[1];
            }
            if (arr.length>2&&!arr[2].trim().isEmpty()) {
                if (locationInfo.isEmpty())
                    locationInfo+=arr[2];
                else
                    locationInfo+=","+arr[2];
            }
        }
        return locationInfo;
    }

    /**
     * Masks a user code and keeps only its edges. A code shorter than 5 characters becomes "****"
     * plus its last two, so "1234" gives "****34". Longer codes keep the first two and last two,
     * so "123456" gives "12****56". The code must be non-null and at least two characters long, or
     * substring throws.
     */
    public static String getUserCodeInfo(String userCode) {
        String userCodeInfo = "";
        if (5>userCode.length()){
            userCodeInfo="****"+userCode.substring(userCode.length()-2, userCode.length());
        }else {
            userCodeInfo=userCode.substring(0, 2)+"****"
                    +userCode.substring(userCode.length()-2, userCode.length());
        }
        return userCodeInfo;
    }

    /**
     * 获取当前们用户的用户名
     */
    public static String getUserCodeInfo(UserBean userBean) {
        // A non-empty display name wins. Otherwise the user code is masked, and if both are empty
        // the result is "".
        String str="";
        if (!StringUtils.getIsEmpty(userBean.getDisplayName())) {
            str=userBean.getDisplayName();
        }else if(!StringUtils.getIsEmpty(userBean.getUserCode())) {
            str=getUserCodeInfo(userBean.getUserCode());
        }
        return str;
    }

    /** 读取本地保存的用户nick_name
     */
    public static void loadUserAlias(ArrayList<UserBean>userList) {
        // Reads the key "BRK_<brokerID>_ACCT_<userCode>", the same format setUserAlias writes. An
        // empty stored alias leaves the bean's display name unchanged.
        for (UserBean userBean:userList){
            String alias= PreferenceUtil.getString("BRK_"+userBean.getBrokerID()+"_ACCT_"+userBean.getUserCode(),"");
            if (alias.length()>0)
                userBean.setDisplayName(alias);
        }
    }

    /** 本地保存用户nick_name
     */
    public static void setUserAlias(String brokerID, String userCode, String alias) {
        // Nothing is saved unless both brokerID and userCode are present. Saving an empty alias
        // works as clearing it, because loadUserAlias ignores empty values.
        if (!StringUtils.getIsEmpty(brokerID)&&!StringUtils.getIsEmpty(userCode)) {
            PreferenceUtil.commitString("BRK_"+ brokerID+"_ACCT_"+ userCode, alias.isEmpty()?"":alias);
        }
    }

    public static void doErrorMess(String key, int errCode, String errorMsg) {
        String errorMessageString = "";
        // Codes -1 and -2 replace any given key with the code itself, so "-1" is looked up in
        // messages.xml.
        if (-1 == errCode || -2 == errCode) {
            key = String.valueOf(errCode);
        } else {
            // With no key, only the message "SSM info not found" (case-insensitive) is used as a
            // lookup key. Any other message is shown as it is, and the XML is not read.
            if(!(key != null && !key.isEmpty())) {
                if(errorMsg.equalsIgnoreCase("SSM info not found")) {
                    key=errorMsg;
                } else {
                    AppContext.showToastShort(errorMsg);
                    return;
                }
            }
        }
        try {
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            Document doc;
            // The asset is parsed again on every call, and try-with-resources closes the stream
            // once parsing ends.
            try (InputStream in = AppContext.context().getAssets().open("messages.xml")) {
                doc = builder.parse(in);
            }
            NodeList items = doc.getElementsByTagName("Item");
            String  language= AppContext.context().getResources().getConfiguration().locale.getLanguage();
            String  country=AppContext.context().getResources().getConfiguration().locale.getCountry();
            errorMessageString = parseXml(language, country, items, key);
            // When no localized text is found, the toast falls back to the raw errorMsg. The catch
            // below does the same for a missing asset or a malformed file.
            if (errorMessageString != null && !errorMessageString.isEmpty()) {
                AppContext.showToastShort(errorMessageString);

            } else {
                AppContext.showToastShort(errorMsg);
            }
        } catch (Exception e) {
            AppContext.showToastShort(errorMsg);
        }
    }
    /**
     * For Chinese, the country code replaces the language, so zh_CN maps to "CN" and the CHS
     * child, while zh_TW, zh_HK or zh_MO map to CHT. "en" maps to ENG. Any other language returns
     * null. The first Item whose id matches case-insensitively and has a fitting child wins. For
     * example, with locale zh_HK and key "-1", the CHT text of Item id="-1" is returned. An Item
     * without an id attribute throws, and doErrorMess catches that.
     */
    private static String parseXml(String language, String country, NodeList items, String key) {
        if ("zh".equalsIgnoreCase(language))   {
            language=country;
        }
        for (int index = 0; index < items.getLength(); index++) {
            Node node = items.item(index);
            if (node.getAttributes().getNamedItem("id").getNodeValue().equalsIgnoreCase(key)) {
                for (int childIndex = 0; childIndex < node.getChildNodes().getLength(); childIndex++) {
                    Node childNode = node.getChildNodes().item(childIndex);
                    if (language.equalsIgnoreCase("en") && childNode.getNodeName().equals("ENG")) {
                        return childNode.getTextContent();
                    } else if (language.equalsIgnoreCase("CN") && childNode.getNodeName().equals("CHS")) {
                        return childNode.getTextContent();
                    } else if ((language.equalsIgnoreCase("TW") || language.equalsIgnoreCase("HK")|| language.equalsIgnoreCase("MO"))
                            && childNode.getNodeName().equals("CHT")) {
                        return childNode.getTextContent();
                    }
                }
            }
        }
        return null;
    }

    /** 获取券商Restful状态
     * @param name
     */
    public static boolean getRestfulStatusInfo(String name) {
        // Callers pass a broker ID as name. The result is true only for an entry whose
        // restfulStatus, trimmed, equals "true" ignoring case. No match or an empty list gives
        // false.
        boolean isRestful = false;
        for (LogoBean logoBean : AppContext.getXmlDataList()) {
            if (logoBean.getName().equals(name) && logoBean.getRestfulStatus() != null
                    && "true".equalsIgnoreCase(logoBean.getRestfulStatus().trim())) {
                isRestful = true;
                break;
            }
        }
        return isRestful;
    }

    //获取当前IP
    public static void getClientInfo() {
        // The request is skipped until ApiInfo exists, because the reply handler writes into it.
        if (AppContext.getApiInfo()==null)
            return;
        AppHttpRequest.getClientInfo(callback,AppContext.getInstance());
    }

    //获取XML配置文件
    public static void getXmlInfo() {
        AppHttpRequest.getXMLInfo(xmlCallback, AppContext.getInstance());
    }

    //获取当前用户对应的URL接口
    public static String getWebApiUrlInfo(String userCode) {
        // Every entry is scanned, so if several entries share the user code, the last one's URL is
        // returned. No match gives "".
        List<UserField> mUserList = AppContext.getKeyApi().GetUserList(AppContext.getApiInfo().deviceInfo);
        String webAPIUrl="";
        if (mUserList != null && !mUserList.isEmpty()) {
            for (UserField userField : mUserList) {
                if (userCode.equals(userField.getUserCode())) {
                    webAPIUrl=userField.getWebAPIUrl();
                }
            }
        }
        LogUtils.i(TAG, "getWebApiUrlInfo,"+userCode+","+webAPIUrl);
        return webAPIUrl;
    }

    //获取Key 的 UserCode，BrokerID，WebApiUrl，ActivationCode 等信息
    public static UserBean getKeyByCode(String keyID,String brokerID) {
        // Returns the first entry whose activation code and broker both match and whose ack status
        // is 0. Only broker, user code, URL and activation code are copied into the new bean.
        // Otherwise it logs and returns null.
        List<UserField> mUserList = AppContext.getKeyApi().GetUserList(AppContext.getApiInfo().deviceInfo);
        if (mUserList != null && !mUserList.isEmpty()) {
            for (UserField userField : mUserList) {
                if (keyID.equals(userField.getActivationCode())&&brokerID.equals(userField.getBrokerID())
                && userField.getAckStatus()==0) {
                    UserBean userBean=new UserBean();
                    userBean.setBrokerID(userField.getBrokerID());
                    userBean.setUserCode(userField.getUserCode());
                    userBean.setWebAPIUrl(userField.getWebAPIUrl());
                    userBean.setActivationCode(userField.getActivationCode());
                    return userBean;
                }
            }
        }
        LogUtils.i(TAG, "getKeyByCode,"+keyID+","+brokerID);
        return null;
    }


    /**获取Token
     * @param isUseRequest
     * true：对所有Key请求；
     * false：只对AckStatus为1或-1、且保存的token与AppContext.getmDeviceToken()不同的Key请求
     */
    public static void doReqDeviceToken(boolean isUseRequest) {
        if (AppContext.getApiInfo()==null)
            return;
        List<UserField> mUserList = AppContext.getKeyApi().GetUserList(AppContext.getApiInfo().deviceInfo);
        for (UserField uf : mUserList) {
            // When not forced, entries are skipped if their ack status is neither 1 nor -1, or if
            // their stored token already equals the current one. For example, ack 0 is skipped,
            // ack 1 with the same token is skipped, and ack -1 with an empty token is sent.
            if (!isUseRequest
                    && ((uf.getAckStatus() != 1 && uf.getAckStatus() != -1)
                    || (uf.deviceToken != null && !uf.deviceToken.isEmpty() && uf.deviceToken.equals(AppContext.getmDeviceToken())))) {
                continue;
            }
            // User, token and broker are not passed as arguments to either send. They are written
            // into the one shared deviceTokenInfo, overwriting the previous user's values, and
            // each send gets a fresh random reference.
            AppContext.getApiInfo().deviceTokenInfo.userCode=uf.getUserCode();
            AppContext.getApiInfo().deviceTokenInfo.deviceToken= AppContext.getmDeviceToken();
            AppContext.getApiInfo().deviceTokenInfo.brokerID=uf.getBrokerID();
            AppContext.getApiInfo().deviceTokenInfo.reference= UUID.randomUUID().toString();
            boolean isRestful=CommonHandle.getRestfulStatusInfo(uf.getBrokerID());
            LogUtils.i(TAG, "ReqDeviceToken:"+uf.getUserCode()+","+uf.getBrokerID()+","+ AppContext.getmDeviceToken()
                + "," +uf.getWebAPIUrl()+",isRestful:" + isRestful);
            // Only restful brokers get requestHead "devicetoken" and the current time. They go
            // over HTTP to the user's web API URL, and the reply comes back through
            // deviceTokenCallback. Other brokers use the native request.
            if (isRestful) {
                AppContext.getApiInfo().deviceTokenInfo.requestHead="devicetoken";
                AppContext.getApiInfo().deviceTokenInfo.time=DateUtil.getCurDateTime();
                AppHttpRequest.getReqDeviceToken(CommonHandle.deviceTokenCallback, AppContext.context(), uf.getWebAPIUrl());
                continue;
            }
            AppContext.getKeyApi().ReqDeviceToken(AppContext.getApiInfo().deviceTokenInfo);
        }
    }

    /**
     * Repeats doReqDeviceToken's send for one user only. It requires ack status 1 or -1, does not
     * compare tokens, and has no null-ApiInfo guard.
     */
    public static void doReqDeviceTokenByUser(final String userCode) {
        List<UserField> mUserList = AppContext.getKeyApi().GetUserList(AppContext.getApiInfo().deviceInfo);
        for (UserField uf : mUserList) {
            if (!((uf.getAckStatus() == -1) || (uf.getAckStatus() == 1))
                    || !userCode.equals(uf.userCode)) {
                continue;
            }
            AppContext.getApiInfo().deviceTokenInfo.userCode=uf.getUserCode();
            AppContext.getApiInfo().deviceTokenInfo.deviceToken= AppContext.getmDeviceToken();
            AppContext.getApiInfo().deviceTokenInfo.brokerID=uf.getBrokerID();
            AppContext.getApiInfo().deviceTokenInfo.reference= UUID.randomUUID().toString();
            boolean isRestful=CommonHandle.getRestfulStatusInfo(uf.getBrokerID());
            LogUtils.i(TAG, "ReqDeviceToken:"+uf.getUserCode()+","+uf.getBrokerID()+","+ AppContext.getmDeviceToken()
                    + "," +uf.getWebAPIUrl()+",isRestful:" + isRestful);
            if (isRestful) {
                AppContext.getApiInfo().deviceTokenInfo.requestHead="devicetoken";
                AppContext.getApiInfo().deviceTokenInfo.time=DateUtil.getCurDateTime();
                AppHttpRequest.getReqDeviceToken(CommonHandle.deviceTokenCallback, AppContext.context(), uf.getWebAPIUrl());
                continue;
            }
            AppContext.getKeyApi().ReqDeviceToken(AppContext.getApiInfo().deviceTokenInfo);

        }
    }

}
