/*
 * A small working stand-in for the key library's API object (com.ebroker, not served), written from
 * its callers: it keeps the keys and each broker's gateway data in the app's preferences, computes
 * RFC 6238 codes, and sends the requests of brokers that are not restful to the broker's web API.
 */
package com.ebroker;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.ebroker.struct.BaseField;
import com.ebroker.struct.DeleteKeyField;
import com.ebroker.struct.DenyLoginField;
import com.ebroker.struct.DeviceInfoField;
import com.ebroker.struct.DeviceTokenField;
import com.ebroker.struct.GeneralErrorField;
import com.ebroker.struct.ReactivateField;
import com.ebroker.struct.ReqAckTokenField;
import com.ebroker.struct.ReqActivateField;
import com.ebroker.struct.ReqOTPField;
import com.ebroker.struct.ReqVerifyTokenField;
import com.ebroker.struct.RspGetSSMField;
import com.ebroker.struct.RspLoginField;
import com.ebroker.struct.RspVerifyTokenField;
import com.ebroker.struct.UserField;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The keys live in one preferences file as a JSON list; the gateway data of each broker under
 * "ssm_" and its id. Each Update...Data applies an answer and calls the matching SPI method on the
 * caller's thread; each Req... answers on the main thread.
 */
public class eBrokerKeyApi {
    private static final String USERS = "users";
    private final SharedPreferences preferences;
    private final eBrokerKeySPI spi;
    private final Gson gson = new Gson();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public eBrokerKeyApi(Context context, eBrokerKeySPI spi) {
        this.preferences = context.getSharedPreferences("ebroker_keys", Context.MODE_PRIVATE);
        this.spi = spi;
    }

    /**
     * RFC 6238 code: HMAC-SHA1 of the 30-second step count, 6 digits, zero-padded. The secret is
     * hex; a secret that does not decode gives "".
     */
    public static String totp(String secretHex, long timeMillis) {
        try {
            byte[] key = new byte[secretHex.length() / 2];
            for (int i = 0; i < key.length; i++) {
                key[i] = (byte) Integer.parseInt(secretHex.substring(2 * i, 2 * i + 2), 16);
            }
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key, "HmacSHA1"));
            byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(timeMillis / 30000).array());
            int offset = hash[hash.length - 1] & 0xf;
            int binary = ((hash[offset] & 0x7f) << 24) | ((hash[offset + 1] & 0xff) << 16)
                    | ((hash[offset + 2] & 0xff) << 8) | (hash[offset + 3] & 0xff);
            return String.format(Locale.US, "%06d", binary % 1000000);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Copies of the stored keys, in the order they were added.
     */
    public List<UserField> GetUserList(DeviceInfoField deviceInfo) {
        List<UserField> list = gson.fromJson(preferences.getString(USERS, "[]"),
                new TypeToken<List<UserField>>() {
                }.getType());
        return list == null ? new ArrayList<UserField>() : list;
    }

    public String CalculateTOTP(String brokerID, String userCode) {
        UserField key = find(GetUserList(null), brokerID, userCode);
        return key == null || key.secret == null ? "" : totp(key.secret, System.currentTimeMillis());
    }

    /**
     * Stores only the order: each matching stored key takes the seqID it is given.
     */
    public void UpdateUserList(List<UserField> list) {
        List<UserField> keys = GetUserList(null);
        for (UserField field : list) {
            UserField key = find(keys, field.brokerID, field.userCode);
            if (key != null) {
                key.seqID = field.seqID;
            }
        }
        save(keys);
    }

    /**
     * Keeps the broker's gateway data, and its web API address on that broker's keys.
     */
    public void UpdateGetSSMData(RspGetSSMField field) {
        preferences.edit().putString("ssm_" + field.brokerID, gson.toJson(field)).commit();
        List<UserField> keys = GetUserList(null);
        for (UserField key : keys) {
            if (key.brokerID.equals(field.brokerID)) {
                key.webAPIUrl = field.webApiURL;
            }
        }
        save(keys);
        spi.OnRspRspGetSSMMessage(field);
    }

    /**
     * Stores the issued key (a key of the same broker and user is replaced in its place), not yet
     * acknowledged.
     */
    public void UpdateActivateData(ReqActivateField field) {
        List<UserField> keys = GetUserList(null);
        UserField key = find(keys, field.brokerID, field.userCode);
        if (key == null) {
            key = new UserField();
            for (UserField other : keys) {
                key.seqID = Math.max(key.seqID, other.seqID + 1);
            }
            keys.add(key);
        }
        key.brokerID = field.brokerID;
        key.userCode = field.userCode;
        key.activationCode = field.activationCode;
        key.secret = field.secret;
        key.securityKey = field.securityKey;
        key.ackStatus = 0;
        RspGetSSMField ssm = getSSM(field.brokerID);
        key.webAPIUrl = ssm == null ? "" : ssm.webApiURL;
        save(keys);
        spi.OnRspActivateMessage(field);
    }

    /**
     * An accepted acknowledgement makes the key usable (1); a refused one marks it for
     * reactivation (2).
     */
    public void UpdateAckTokenData(ReqAckTokenField field) {
        update(field.brokerID, field.userCode, field.errorCode == 0 ? 1 : 2, null, null, null);
        spi.OnRspAckTokenMessage(field);
    }

    public void UpdateDeleteKeyData(DeleteKeyField field) {
        List<UserField> keys = GetUserList(null);
        keys.remove(find(keys, field.brokerID, field.userCode));
        save(keys);
        spi.OnRspDeleteKey(field);
    }

    public void UpdateDenyLoginData(DenyLoginField field) {
        spi.OnRspDenyLoginMessage(field);
    }

    public void UpdateDeviceTokenData(DeviceTokenField field) {
        update(field.brokerID, field.userCode, null, null, null, field.deviceToken);
        spi.OnRspDeviceTokenMessage(field);
    }

    public void UpdateReactivateData(ReactivateField field) {
        update(field.brokerID, field.userCode, 1, field.secret, field.securityKey, null);
        spi.OnRspReactivateMessage(field);
    }

    public void UpdateReqloginData(RspLoginField field) {
        spi.OnRspLoginMessage(field);
    }

    public void UpdateRequestOTPData(ReqOTPField field) {
        spi.OnRspOTPMessage(field);
    }

    public void UpdateVerifyTokenData(RspVerifyTokenField field) {
        spi.OnRspVerifyTokenMessage(field);
    }

    public void ReqActivate(ReqActivateField field) {
        send(field, "acttoken", ReqActivateField.class);
    }

    public void ReqDeleteKey(DeleteKeyField field) {
        UserField key = find(GetUserList(null), field.brokerID, field.userCode);
        field.encryptedSecurityKey = key == null ? "" : key.securityKey;
        send(field, "deletetoken", DeleteKeyField.class);
    }

    public void ReqDenyLogin(DenyLoginField field) {
        send(field, "denylogin", DenyLoginField.class);
    }

    public void ReqDeviceToken(DeviceTokenField field) {
        send(field, "devicetoken", DeviceTokenField.class);
    }

    public void ReqOTP(ReqOTPField field) {
        send(field, "requestotp", ReqOTPField.class);
    }

    public void ReqReactivate(ReactivateField field) {
        send(field, "reactivate", ReactivateField.class);
    }

    public void ReqVerifyToken(ReqVerifyTokenField field) {
        send(field, "verifytoken", RspVerifyTokenField.class);
    }

    /**
     * Changes one stored key; null leaves a field as it is.
     */
    private void update(String brokerID, String userCode, Integer ackStatus, String secret,
                        String securityKey, String deviceToken) {
        List<UserField> keys = GetUserList(null);
        UserField key = find(keys, brokerID, userCode);
        if (key == null) return;
        if (ackStatus != null) key.ackStatus = ackStatus;
        if (secret != null) key.secret = secret;
        if (securityKey != null) key.securityKey = securityKey;
        if (deviceToken != null) key.deviceToken = deviceToken;
        save(keys);
    }

    private static UserField find(List<UserField> keys, String brokerID, String userCode) {
        for (UserField key : keys) {
            if (key.brokerID.equals(brokerID) && key.userCode.equals(userCode)) {
                return key;
            }
        }
        return null;
    }

    private void save(List<UserField> keys) {
        preferences.edit().putString(USERS, gson.toJson(keys)).commit();
    }

    private RspGetSSMField getSSM(String brokerID) {
        return gson.fromJson(preferences.getString("ssm_" + brokerID, "null"), RspGetSSMField.class);
    }

    /**
     * Stamps and writes the request now (callers refill their shared objects), posts it to the
     * broker's web API on a worker thread, and hands the answer to the matching Update...Data on the
     * main thread; an error answer or a failure goes to OnGeneralErrorMessage.
     */
    private void send(BaseField field, final String requestHead, final Class<? extends BaseField> answerType) {
        field.requestHead = requestHead;
        field.time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        field.reference = UUID.randomUUID().toString();
        final String body = gson.toJson(field);
        RspGetSSMField ssm = getSSM(field.brokerID);
        final String url = ssm == null ? null : ssm.webApiURL;
        new Thread(new Runnable() {
            @Override
            public void run() {
                BaseField answer;
                try {
                    if (url == null) throw new IOException("SSM info not found");
                    answer = gson.fromJson(post(url, body), answerType);
                    if (answer == null) throw new IOException("No answer");
                } catch (Exception e) {
                    answer = new GeneralErrorField();
                    answer.errorCode = -1;
                    answer.errorMsg = e.getMessage();
                }
                final BaseField result = answer;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        deliver(requestHead, result);
                    }
                });
            }
        }).start();
    }

    private void deliver(String requestHead, BaseField answer) {
        if (answer.errorCode != 0) {
            GeneralErrorField error = new GeneralErrorField();
            error.requestHead = requestHead;
            error.errorCode = answer.errorCode;
            error.errorMsg = answer.errorMsg;
            spi.OnGeneralErrorMessage(error);
        } else if (answer instanceof ReqActivateField) {
            UpdateActivateData((ReqActivateField) answer);
        } else if (answer instanceof DeleteKeyField) {
            UpdateDeleteKeyData((DeleteKeyField) answer);
        } else if (answer instanceof DenyLoginField) {
            UpdateDenyLoginData((DenyLoginField) answer);
        } else if (answer instanceof DeviceTokenField) {
            UpdateDeviceTokenData((DeviceTokenField) answer);
        } else if (answer instanceof ReqOTPField) {
            UpdateRequestOTPData((ReqOTPField) answer);
        } else if (answer instanceof ReactivateField) {
            UpdateReactivateData((ReactivateField) answer);
        } else if (answer instanceof RspVerifyTokenField) {
            UpdateVerifyTokenData((RspVerifyTokenField) answer);
        }
    }

    private static String post(String url, String body) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(20000);
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        OutputStream out = conn.getOutputStream();
        out.write(body.getBytes("UTF-8"));
        out.close();
        if (conn.getResponseCode() >= 300) {
            throw new IOException(conn.getResponseCode() + "," + conn.getResponseMessage());
        }
        InputStream in = conn.getInputStream();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            data.write(buffer, 0, n);
        }
        in.close();
        return data.toString("UTF-8");
    }
}
