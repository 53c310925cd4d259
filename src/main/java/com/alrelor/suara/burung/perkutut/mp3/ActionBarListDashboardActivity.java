/*
 * Abstract dashboard activity base; subclasses must supply onItemClick for AdapterView item
 * clicks.
 */
package com.alrelor.suara.burung.perkutut.mp3;

import android.widget.AdapterView;

public abstract class ActionBarListDashboardActivity extends DashboardActivity implements AdapterView.OnItemClickListener {
}
