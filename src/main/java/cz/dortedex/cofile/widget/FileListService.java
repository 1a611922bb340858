/*
 * Hands the widget list host a new FileListDataProvider bound to the widget ID in the binding
 * intent.
 */
package cz.dortedex.cofile.widget;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class FileListService extends RemoteViewsService {

	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		FileListDataProvider dataProvider = new FileListDataProvider(getApplicationContext(), intent);
		return dataProvider;
	}
}
