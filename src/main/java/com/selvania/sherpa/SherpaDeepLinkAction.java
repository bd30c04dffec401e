package com.selvania.sherpa;

import android.content.Intent;
import android.net.Uri;

import com.urbanairship.actions.Action;
import com.urbanairship.actions.ActionArguments;
import com.urbanairship.actions.ActionResult;
import com.urbanairship.util.UriUtils;

import org.apache.commons.lang3.StringUtils;

public class SherpaDeepLinkAction extends Action {

	public ActionResult perform(ActionArguments arguments) {
		
	    Uri deepLinkUri = UriUtils.parse(arguments.getValue().getString());
	    
		// With "menu:trail_map", the code after the colon becomes "trail_map". Text after a second
		// colon is ignored.
		String[] deepLinkComponents = StringUtils.split(deepLinkUri.toString(), ":");
		
		// Links other than "menu:<code>" are accepted but do nothing.
		if(deepLinkComponents.length > 0 && deepLinkComponents[0].equalsIgnoreCase("menu") && deepLinkComponents.length > 1) {
			String menuItemCode = deepLinkComponents[1];
			
			// Then show menu item content (webview for passed item).
			Intent i = new Intent(SherpaApplication.getApp(), WebPageActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			i.putExtra("code", menuItemCode);
			// The URL may be null when the code is not in navigation_items_primary.
			i.putExtra("url", SettingsHelper.sharedInstance.getUrl(menuItemCode));
			SherpaApplication.getApp().getMainActivity().startActivity(i);
		}
		
		// We should return a successful result to the push handler
		
	    return ActionResult.newEmptyResult();
	}

	public boolean acceptsArguments(ActionArguments arguments) {
	    // Only accept arguments whose string value parses as a URI
	    return arguments.getValue().getString() != null && UriUtils.parse(arguments.getValue().getString()) != null;
	}

}
