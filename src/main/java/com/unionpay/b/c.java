/*
 * Handles three message codes for the held b instance: 1 passes arg1 and the string error onward,
 * 4 passes arg1 with ERROR_TIMEOUT, and 4000 passes a Bundle onward. Codes 1 and 4000 first remove
 * any queued code-4 message, so a timeout cannot follow them.
 */
package com.unionpay.b;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.unionpay.UPSEInfoResp;
import com.unionpay.utils.j;

final class c
    implements Handler.Callback
{

    c(b b1)
    {
        a = b1;
    }

    @Override
    public final boolean handleMessage(Message message)
    {
        switch(message.what)
        {
        case 1:
            a.i.removeMessages(4);
            j.b("uppay", "msg error");
            int errorArg = message.arg1;
            String error = (String)message.obj;
            b.access$3900(a, errorArg, error);
            break;

        case 4:
            j.b("uppay", "timeout");
            int timeoutArg = message.arg1;
            b.access$3900(a, timeoutArg, UPSEInfoResp.ERROR_TIMEOUT);
            b.access$4500(a);
            break;

        case 4000:
            // result arrived: cancel the pending timeout message
            a.i.removeMessages(4);
            Bundle bundle = (Bundle)message.obj;
            b.access$4100(a, bundle);
            break;

        default:
            break;
        }
        // Returning false lets the Handler's own handleMessage run as well.
        return false;
    }

    final b a;
}
