// Replaces the IntentShare library's listener: told which app the user picked, or that none was.
package fr.tvbarthel.intentshare;

public interface IntentShareListener {
    void onCompleted(String packageName);

    void onCanceled();
}
