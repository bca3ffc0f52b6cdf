/* Stand-in for the key library's callback interface (com.ebroker, not served): the methods CustomSPI overrides. */
package com.ebroker;

import com.ebroker.struct.ConnectStatusField;
import com.ebroker.struct.DeleteKeyField;
import com.ebroker.struct.DenyLoginField;
import com.ebroker.struct.DeviceTokenField;
import com.ebroker.struct.GeneralErrorField;
import com.ebroker.struct.ReactivateField;
import com.ebroker.struct.ReqAckTokenField;
import com.ebroker.struct.ReqActivateField;
import com.ebroker.struct.ReqOTPField;
import com.ebroker.struct.RspGetSSMField;
import com.ebroker.struct.RspLoginField;
import com.ebroker.struct.RspVerifyTokenField;

public abstract class eBrokerKeySPI {
    public abstract void OnRspGenericMessage(String msg);

    public abstract void OnGeneralErrorMessage(GeneralErrorField field);

    public abstract void OnRspDenyLoginMessage(DenyLoginField field);

    public abstract void OnRspDeviceTokenMessage(DeviceTokenField field);

    public abstract void OnRspReactivateMessage(ReactivateField field);

    public abstract void OnRspRspGetSSMMessage(RspGetSSMField field);

    public abstract void OnRspVerifyTokenMessage(RspVerifyTokenField field);

    public abstract void OnRspOTPMessage(ReqOTPField field);

    public abstract void OnRspConnectionStatus(ConnectStatusField field);

    public abstract void OnRspDeleteKey(DeleteKeyField field);

    public abstract void OnRspActivateMessage(ReqActivateField field);

    public abstract void OnRspAckTokenMessage(ReqAckTokenField field);

    public abstract void OnRspLoginMessage(RspLoginField field);
}
