/*
 * Abstract activity base; subclasses must supply onItemClick for AdapterView item clicks.
 */
package com.alrelor.suara.burung.perkutut.mp3;

import android.widget.AdapterView;

public abstract class ActionBarListActivity extends AndromoActivity implements AdapterView.OnItemClickListener {
}
