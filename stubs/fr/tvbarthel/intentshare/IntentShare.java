// Replaces the IntentShare library: lists the apps that take an ACTION_SEND of the shared text
// (of the image, when one is set) in a dialog, and starts the picked one with the intent made for it.
package fr.tvbarthel.intentshare;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class IntentShare {
    private static final String TWITTER_PACKAGE = "com.twitter.android";

    private final Activity activity;
    private final List<ExtraProvider> extraProviders = new ArrayList<ExtraProvider>();
    private String text = "";
    private String mailSubject = "";
    private String mailBody = "";
    private String twitterBody = "";
    private Uri image;
    private IntentShareListener listener;

    private IntentShare(Activity activity) {
        this.activity = activity;
    }

    public static IntentShare with(Activity activity) {
        return new IntentShare(activity);
    }

    public IntentShare text(String text) {
        this.text = text;
        return this;
    }

    public IntentShare mailSubject(String mailSubject) {
        this.mailSubject = mailSubject;
        return this;
    }

    public IntentShare mailBody(String mailBody) {
        this.mailBody = mailBody;
        return this;
    }

    public IntentShare twitterBody(String twitterBody) {
        this.twitterBody = twitterBody;
        return this;
    }

    public IntentShare image(Uri image) {
        this.image = image;
        return this;
    }

    public IntentShare addExtraProvider(ExtraProvider extraProvider) {
        extraProviders.add(extraProvider);
        return this;
    }

    public IntentShare listener(IntentShareListener listener) {
        this.listener = listener;
        return this;
    }

    public void deliver() {
        PackageManager pm = activity.getPackageManager();
        Intent query = new Intent(Intent.ACTION_SEND).setType(image == null ? "text/plain" : "image/*");
        final List<ResolveInfo> apps = pm.queryIntentActivities(query, 0);
        if (apps.isEmpty()) {
            listener.onCanceled();
            return;
        }
        final List<ResolveInfo> mailApps = pm.queryIntentActivities(
                new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), 0);
        CharSequence[] labels = new CharSequence[apps.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = apps.get(i).loadLabel(pm);
        }
        new AlertDialog.Builder(activity)
                .setItems(labels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityInfo app = apps.get(which).activityInfo;
                        activity.startActivity(intentFor(app, isMailApp(mailApps, app.packageName)));
                        listener.onCompleted(app.packageName);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        listener.onCanceled();
                    }
                })
                .show();
    }

    private Intent intentFor(ActivityInfo app, boolean mailApp) {
        Intent intent = new Intent(Intent.ACTION_SEND).setClassName(app.packageName, app.name);
        if (mailApp) {
            intent.putExtra(Intent.EXTRA_SUBJECT, mailSubject);
            intent.putExtra(Intent.EXTRA_TEXT, mailBody);
        } else {
            intent.putExtra(Intent.EXTRA_TEXT, TWITTER_PACKAGE.equals(app.packageName) ? twitterBody : text);
        }
        if (image == null || imageDisabled(app.packageName)) {
            return intent.setType("text/plain");
        }
        intent.putExtra(Intent.EXTRA_STREAM, image);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent.setType("image/*");
    }

    private static boolean isMailApp(List<ResolveInfo> mailApps, String packageName) {
        for (ResolveInfo mailApp : mailApps) {
            if (mailApp.activityInfo.packageName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    private boolean imageDisabled(String packageName) {
        for (ExtraProvider extraProvider : extraProviders) {
            if (extraProvider.packageName.equals(packageName) && extraProvider.imageDisabled) {
                return true;
            }
        }
        return false;
    }

    /**
     * What one app gets apart from the shared defaults: here, whether the image is left out.
     */
    public static class ExtraProvider {
        private final String packageName;
        private boolean imageDisabled;

        public ExtraProvider(String packageName) {
            this.packageName = packageName;
        }

        public ExtraProvider disableImage() {
            imageDisabled = true;
            return this;
        }
    }
}
