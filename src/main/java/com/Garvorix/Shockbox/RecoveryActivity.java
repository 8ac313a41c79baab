/*
 * Shows one player, passed in the launching intent under the extra "Player", with that player's
 * unresolved symptoms as a list of checkable rows. The user can mark every symptom resolved or
 * only the ticked ones. Each change goes through the Player object, and then adapterSetup reloads
 * the list from player.getSymptoms. That reload also recreates the parallel checkedItems array, so
 * tick positions match the rows on screen. When getSymptoms returns null, the list and buttons are
 * hidden and a good-status message with a check icon is shown instead.
 */
package com.Garvorix.Shockbox;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class RecoveryActivity extends Activity
{
    private static final String CLASS_TAG = "RecoveryActivity";
    private static final boolean D = false;

    private TextView playerNameTextView;
    private ListView playerUnresolvedSymptoms;
    private LinearLayout buttonsContainer;
    private Button resolveAllButton;
    private Button resolveSelectedButton;
    Actionbar actionbar;

    private ArrayAdapter<String> adapter;
    private Player player;
    private String[] playerSymptoms;
    /**
     * One flag per list row, indexed by position. It is recreated with every new adapter, so ticks
     * do not survive a resolve.
     */
    private boolean[] checkedItems;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recovery);
        setTitle(R.string.TitlePlayerRecovery);
        actionbar = new Actionbar(this, false);

        player = getIntent().getParcelableExtra("Player");
        // Without a player there is nothing to show, so the screen closes before any view lookups
        // or listeners are set up.
        if (player == null)
        {
            finish();
        }
        else
        {
            playerNameTextView = (TextView) findViewById(R.id.ViewPlayer_NameText);
            playerUnresolvedSymptoms = (ListView) findViewById(R.id.Recovery_SymptomList);
            resolveAllButton = (Button) findViewById(R.id.Recovery_MarkAllResolved);
            resolveSelectedButton = (Button) findViewById(R.id.Recovery_MarkSelectedResolved);
            buttonsContainer = (LinearLayout) findViewById(R.id.Recovery_ButtonContainer);

            // A number of 0 means no number is shown. For example, number 7 yields first and last
            // name, two spaces, then "#7"; number 0 leaves the name ending in the two spaces.
            String newPlayerName = player.getFirstName() + " " + player.getLastName() + "  "
                    + (player.getNumber() == 0 ? "" : "#" + player.getNumber());
            playerNameTextView.setText(newPlayerName);

            adapterSetup();

            playerUnresolvedSymptoms.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    // Toggles the row's visible check and the stored flag together. This relies on
                    // the clicked row view being a CheckedTextView, otherwise the cast throws.
                    if (checkedItems[position])
                    {
                        ((CheckedTextView) view).setChecked(false);
                        checkedItems[position] = false;
                    }
                    else
                    {
                        ((CheckedTextView) view).setChecked(true);
                        checkedItems[position] = true;
                    }

                }
            });

            resolveAllButton.setOnClickListener(new Button.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    player.resolveAllSymptoms();
                    // Rebuilds from the player's new state; if getSymptoms now returns null,
                    // adapterSetup switches to the no-symptoms display.
                    adapterSetup();
                }
            });

            resolveSelectedButton.setOnClickListener(new Button.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Collects ticked positions in ascending order, e.g. ticks on rows 0 and 2
                    // give [0, 2] for player.resolveSymptoms.
                    ArrayList<Integer> indexes = new ArrayList<Integer>();
                    for (int i = 0; i < playerSymptoms.length; i++)
                    {
                        if (checkedItems[i])
                        {
                            indexes.add(i);
                        }
                    }

                    // With nothing ticked, the player is left unchanged and the list is not
                    // rebuilt.
                    if (indexes.size() != 0)
                    {
                        player.resolveSymptoms(indexes);
                        adapterSetup();
                    }

                }
            });
        }
    }

    @Override
    protected void onResume()
    {
        // Refreshes the action bar each time the screen returns; paired with unregister in
        // onPause.
        actionbar.update();
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        actionbar.unregister();
        super.onPause();
    }

    /**
     * Reloads symptom strings from the player and binds a fresh ArrayAdapter using the checkable
     * row layout. checkedItems is sized to the adapter count so click positions index it directly.
     * A null array switches the screen to its empty state.
     */
    private void adapterSetup()
    {

        playerSymptoms = player.getSymptoms(getApplicationContext());
        if (playerSymptoms != null)
        {

            adapter = new ArrayAdapter<String>(this, R.layout.checkablelistview, R.id.Diagnose_Symptom, playerSymptoms);
            playerUnresolvedSymptoms.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            checkedItems = new boolean[adapter.getCount()];

        }
        else
        {
            playerUnresolvedSymptoms.setVisibility(View.GONE);
            buttonsContainer.setVisibility(View.GONE);
            findViewById(R.id.Recovery_NoSymptomsTextView).setVisibility(View.VISIBLE);

            ((TextView) findViewById(R.id.Recovery_StatusText)).setCompoundDrawablesWithIntrinsicBounds(getResources()
                    .getDrawable(R.drawable.check), null, null, null);
            ((TextView) findViewById(R.id.Recovery_StatusText)).setText(getString(R.string.PlayerStatusGood));
        }

    }
}
