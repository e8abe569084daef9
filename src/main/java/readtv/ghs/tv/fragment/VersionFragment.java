/*
 * Shows the about screen: the current version, an about text, and a button that checks for and
 * installs a newer build. onCreateView binds the views and then calls checkVersion, whose HTTP
 * callback sets checked, hasNewVersion and downloadApkUri. onClick reads those flags to choose
 * between starting the download, saying the app is up to date, or reporting a network error. The
 * only UI refresh is the button text, and update keeps to at most one InstallAppTask running at a
 * time.
 */
package readtv.ghs.tv.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.Response;

import readtv.ghs.tv.PreferencesManager;
import readtv.ghs.tv.R;
import readtv.ghs.tv.http.AsyncHttpClient;
import readtv.ghs.tv.model.Version;
import readtv.ghs.tv.util.InstallAppTask;
import readtv.ghs.tv.util.LogUtil;
import readtv.ghs.tv.util.StringUtil;
import readtv.ghs.tv.util.ToastUtils;
import readtv.ghs.tv.util.UriManageUtil;
import readtv.ghs.tv.util.VersionUtil;
import readtv.ghs.tv.variant.Variant;

/**
 * 关于界面
 *
 */
public class VersionFragment extends Fragment implements View.OnClickListener {

    private TextView tvVersion;//当前版本
    private Button btnNewVersion;//New版本提示
    private ImageView btnNewVersionBg;//按钮背景
    private TextView newVersionContent;//版本描述
    /**
     * True only after a successful check found a newer version; onClick tests it first.
     */
    private boolean hasNewVersion;
    // Set once the version check has answered with a version, so that a failed check is not
    // told as up to date.
    private boolean checked;
    private String nowVersionName;
    /**
     * Set only on the branch that sets hasNewVersion to true, and passed to InstallAppTask.
     */
    private String downloadApkUri;
    private ProgressBar progressbarDownload;
    /**
     * Most recent download task; update checks its status before starting another one.
     */
    private InstallAppTask installAppTask;

    public static VersionFragment newInstance(){
        VersionFragment versionFragment = new VersionFragment();
        return versionFragment;
    }

    public VersionFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_version, container, false);
        initView(view);
        // Read before the request is sent, because the callback compares the server's version
        // against it.
        nowVersionName = VersionUtil.getCurrentVersion();
        checkVersion();
        return view;
    }

    /**
     * 检查新版本
     */
    private void checkVersion() {
        AsyncHttpClient client = AsyncHttpClient.getInstance();
        String uri = UriManageUtil.getVersion();
        // The URL comes from UriManageUtil, or else from the preference stored under
        // UriManageUtil.version. If both are empty, no request is made, checked stays false, and a
        // click shows the network error toast.
        if (StringUtil.isNullOrEmpty(uri)) {
            uri = PreferencesManager.getInstance(getActivity()).getString(UriManageUtil.version, "");
        }
        if (!StringUtil.isNullOrEmpty(uri)) {
            // The URL is a template: text before the first "{" and after the last "}" is kept, and
            // everything between them is replaced by the device model. For example, "a/{m}/b"
            // becomes "a/" + model + "/b". The URL must contain such a brace pair.
            String mUri = uri.substring(0, uri.indexOf("{")) + Variant.getInstance().getDeviceModel() + uri.substring(uri.lastIndexOf("}") + 1);
            client.get(mUri, new AsyncHttpClient.CallBack() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // A failed request only logs, so every flag keeps its previous value.
                    LogUtil.d("checkVersion", "false");
                }

                @Override
                public void onSuccess(String content, Headers headers, Response response) {
                    // Responses with a non-success status are ignored and checked stays false.
                    if (response.isSuccessful()) {
                        try {
                            Gson gson = new Gson();
                            Version newVersion = gson.fromJson(content, Version.class);
                            String newVersionName = newVersion.getVersion();
                            // Set after parsing succeeds, so a JsonSyntaxException leaves checked
                            // false.
                            checked = true;
                            // Both names must be non-null and VersionUtil.isNewVersion must accept
                            // the server's name over the current one; every other case counts as
                            // up to date.
                            if (nowVersionName != null && newVersionName != null && VersionUtil.isNewVersion(newVersionName, nowVersionName)) {
                                refreshUI("更新" + newVersionName + "版本");
                                hasNewVersion = true;
                                downloadApkUri = newVersion.getDownload_uri();
                            } else {
                                refreshUI("检测新版本");
                                hasNewVersion = false;
                            }
                        } catch (JsonSyntaxException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    private void initView(View view){
        tvVersion = (TextView) view.findViewById(R.id.tv_version);
        btnNewVersion = (Button) view.findViewById(R.id.btn_new_version);
        btnNewVersionBg = (ImageView) view.findViewById(R.id.btn_new_version_bg);
        newVersionContent = (TextView) view.findViewById(R.id.tv_content_version);
        progressbarDownload = (ProgressBar)view.findViewById(R.id.progress_bar_version);
        // The label reads VersionUtil directly, independently of nowVersionName.
        tvVersion.setText("版本："+ VersionUtil.getCurrentVersion());
        btnNewVersion.setOnClickListener(this);
        // Uses the same fallback as the version URL; if both sources are empty, the layout's own
        // text stays.
        String about = UriManageUtil.getAbout();
        if (StringUtil.isNullOrEmpty(about)) {
            about = PreferencesManager.getInstance(getActivity()).getString(UriManageUtil.about, "");
        }
        if (!StringUtil.isNullOrEmpty(about)) {
            newVersionContent.setText(about);
        }
        initListener();
    }
    private void initListener(){
        // A focused button shows its background and uses the _42 size in pixels; losing focus goes
        // back to _36 and hides the background with INVISIBLE, which keeps its layout space.
        btnNewVersion.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    btnNewVersionBg.setVisibility(View.VISIBLE);
                    btnNewVersion.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimension(R.dimen._42));
                }else{
                    btnNewVersion.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen._36));
                    btnNewVersionBg.setVisibility(View.INVISIBLE);
                }
            }
        });

    }
    @Override
    public void onClick(View v) {
        switch(v.getId()){
            // The order decides the message: a found update wins, then a completed check, and
            // anything else counts as a network problem.
            case R.id.btn_new_version:
                if(hasNewVersion){
                    update();
                    // The text changes to "正在更新..." even when update returned early because a
                    // download is already running.
                    refreshUI("正在更新...");
                }else if(checked){
                    ToastUtils.showToast("当前已是最新版本");
                }else{
                    ToastUtils.showToast("出错了~检查下网络吧!");
                }
                break;
        }
    }

    private void update(){
        // A press while the download runs starts no second one.
        if (installAppTask != null && installAppTask.getStatus() != AsyncTask.Status.FINISHED) {
            return;
        }
        // A new task is made each time, since the previous one has finished or none has run yet.
        // It gets the progress bar to report into and the URI from the check.
        installAppTask = new InstallAppTask(getActivity(), progressbarDownload, downloadApkUri);
        installAppTask.execute();
    }
    private void refreshUI(String s){
        // Null or empty text leaves the button label unchanged.
        if(!StringUtil.isNullOrEmpty(s)){
            btnNewVersion.setText(s);
        }
    }
}
