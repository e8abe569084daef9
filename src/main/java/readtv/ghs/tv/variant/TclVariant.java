/*
 * Picks the player view for this variant and reads the device model and id from a key=value info
 * file. selectPlayer reads the stored player preference and, when it is 0, calls getDeviceModel
 * and decides by Android version and model substring. Both readers run cat on the same file and
 * take the text after the first equals sign on the first matching line.
 */
package readtv.ghs.tv.variant;

import android.os.Build;
import android.text.TextUtils;
import android.view.View;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;

import readtv.ghs.tv.PreferencesManager;
import readtv.ghs.tv.R;
import readtv.ghs.tv.player.BasePlayer;
import readtv.ghs.tv.player.EPlayer;
import readtv.ghs.tv.player.RPlayer;

public class TclVariant extends Variant {

    @Override
    public BasePlayer selectPlayer(View view) {
        BasePlayer r = null;
        int whichPlayer = PreferencesManager.getInstance(view.getContext()).getWhichPlayer();
        // A stored value of 0 lets the device decide, with opposite defaults on either side of
        // KITKAT.
        if (whichPlayer == 0) {
            String model = getDeviceModel();
            // On KITKAT or older, only RT95 and MT5507 models get EPlayer; on newer releases, only
            // models containing TCL ANDROID TV or MS828 get RPlayer.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                if (model.contains("RT95") || model.contains("MT5507")) {
                    r = (EPlayer) view.findViewById(R.id.eplayer);
                } else {
                    r = (RPlayer) view.findViewById(R.id.rplayer);
                }
            } else {
                if (model.contains("TCL ANDROID TV") || model.contains("MS828")) {
                    r = (RPlayer) view.findViewById(R.id.rplayer);
                } else {
                    r = (EPlayer) view.findViewById(R.id.eplayer);
                }
            }
        } else if (whichPlayer == PreferencesManager.VIDEOPLAYER) {
            r = (RPlayer) view.findViewById(R.id.rplayer);
        } else {
            r = (EPlayer) view.findViewById(R.id.eplayer);
        }
        return r;
    }

    @Override
    public String getDeviceModel() {
        String model = null;
        try {
            Process p = Runtime.getRuntime().exec("cat /data/devinfo.txt");
            InputStreamReader ir = new InputStreamReader(p.getInputStream());
            LineNumberReader input = new LineNumberReader(ir);
            String str;
            // Stops at the first line containing devmodel; with no equals sign, indexOf gives -1,
            // so the whole line is kept.
            for (str = input.readLine(); str != null; str = input.readLine()) {
                if (str != null && str.contains("devmodel")) {
                    model = str.substring(str.indexOf("=") + 1);
                    break;
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        // An unreadable file or missing key falls back to Build.MODEL; both paths are upper-cased
        // so the contains checks in selectPlayer match, e.g. devmodel=rt95a gives RT95A.
        if (TextUtils.isEmpty(model)) {
            model = Build.MODEL;
            model = model.toUpperCase();
        } else {
            model = model.toUpperCase();
        }
        return model;
    }

    @Override
    public String getDeviceId() {
        String deviceId = null;
        try {
            Process p = Runtime.getRuntime().exec("cat /data/devinfo.txt");
            InputStreamReader ir = new InputStreamReader(p.getInputStream());
            LineNumberReader input = new LineNumberReader(ir);
            String str = null;
            for (str = input.readLine(); str != null; str = input.readLine()) {
                // Unlike the model, the id has no fallback and is not upper-cased, so null is
                // returned when no line contains devid.
                if (str != null && str.contains("devid")) {
                    deviceId = str.substring(str.indexOf("=") + 1);
                    break;
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return deviceId;
    }

}
