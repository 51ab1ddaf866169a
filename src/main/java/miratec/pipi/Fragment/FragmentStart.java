/*
 * Start page with three entries: adding a device opens the pair page, the instructions entry opens
 * the PDF page, and the buy entry opens the vendor's web page in whatever app handles ACTION_VIEW.
 */
package miratec.pipi.Fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import miratec.pipi.PiMain;
import miratec.pipi.R;
import miratec.pipi.SMethods;

public class FragmentStart extends Fragment
{
    private PiMain Act;
    private SMethods SM;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_start, container, false);
        // Act is only used by the click listeners, which run after onCreateView has set it.
        Act = (PiMain)getActivity();
        SM = new SMethods(Act);

        InitView(view);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        // Nothing is prepared once the activity exists; all the wiring is done in InitView.
        super.onActivityCreated(savedInstanceState);
    }

    //-------------------Function Part--------------------

    private void InitView(View view)
    {
        (view.findViewById(R.id.LN_STR_Add)).setOnClickListener(v -> Act.ChangePage(R.layout.fragment_pair));
        (view.findViewById(R.id.LN_STR_Inst)).setOnClickListener(v -> Act.ChangePage(R.layout.fragment_pdf));
        (view.findViewById(R.id.LN_STR_Buy)).setOnClickListener(v ->
        {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("http://www.vendor.example/"));
            startActivity(intent);
        });
    }
}
