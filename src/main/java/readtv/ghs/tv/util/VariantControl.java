/*
 * Forwards the given context to VersionUtil.checkVersion and adds no logic of its own.
 */
package readtv.ghs.tv.util;

import android.content.Context;

public class VariantControl {
	
	public static void variant(Context context){
		
		VersionUtil.checkVersion(context);
	}
	
}
