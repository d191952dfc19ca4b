package tech.pririnor.common.base;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Declared in Java so Kotlin code can use both forms: {@code view.context} and {@code view.getContext()}.
 */
public interface IBaseFragment {

    /**
     * Fragment already has these getters, so subclasses need no code for them.
     */
    FragmentActivity getActivity();

    Context getContext();

    Lifecycle getLifecycle();

    boolean getIsShow();

    void setOnHiddenChanged(Function1<? super Boolean, Unit> listener);

    void toast(String message);

}
