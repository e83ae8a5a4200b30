/*
 * Stand-in for the support library's dialog fragment under the short name the app's code uses.
 * It hands on to the framework's android.app.DialogFragment: the short-named methods call the
 * framework's, and the framework's callbacks call the short-named ones that subclasses override.
 */
package android.support.a.a;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;

public class j extends DialogFragment {

    /* Sets the arguments. */
    public void g(Bundle arguments) {
        setArguments(arguments);
    }

    /* Returns the arguments. */
    public Bundle j() {
        return getArguments();
    }

    /* Returns the hosting activity. */
    public Activity l() {
        return getActivity();
    }

    /* Returns the resources. */
    public Resources k() {
        return getResources();
    }

    /* Returns a string. */
    public String a(int resId) {
        return getString(resId);
    }

    /* Returns the dialog. */
    public Dialog c() {
        return getDialog();
    }

    /* Dismisses the dialog. */
    public void a() {
        dismiss();
    }

    /* Dismisses the dialog, allowing state loss. */
    public void b() {
        dismissAllowingStateLoss();
    }

    /* Sets whether the dialog is cancelable. */
    public void b(boolean cancelable) {
        setCancelable(cancelable);
    }

    /* onCreateDialog. */
    public Dialog c(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    /* onCreate. */
    public void a(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /* onStart. */
    public void r() {
        super.onStart();
    }

    /* onDestroy. */
    public void t() {
        super.onDestroy();
    }

    /* onAttach. */
    public void a(Context context) {
        super.onAttach(context);
    }

    /* onDetach. */
    public void e() {
        super.onDetach();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return c(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        a(savedInstanceState);
    }

    @Override
    public void onStart() {
        r();
    }

    @Override
    public void onDestroy() {
        t();
    }

    @Override
    public void onAttach(Context context) {
        a(context);
    }

    @Override
    public void onDetach() {
        e();
    }
}
