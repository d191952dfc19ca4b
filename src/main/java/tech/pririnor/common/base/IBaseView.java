package tech.pririnor.common.base;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LifecycleOwner;

/**
 * Exposes host activity, context, lifecycle owner and a toast helper.
 * <p>
 * Declared in Java so Kotlin code can use both forms: {@code view.activity} and {@code view.getActivity()}.
 */
public interface IBaseView {

    FragmentActivity getActivity();

    Context getContext();

    LifecycleOwner getLifecycleOwner();

    boolean getIsStart();

    void toast(String message);

}
