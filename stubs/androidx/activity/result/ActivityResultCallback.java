// Stand-in for androidx.activity's result API (the activity AAR is not served here).
package androidx.activity.result;

public interface ActivityResultCallback<O> {
    void onActivityResult(O result);
}
