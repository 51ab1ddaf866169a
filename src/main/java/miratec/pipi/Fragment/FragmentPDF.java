package miratec.pipi.Fragment;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.github.barteksc.pdfviewer.PDFView;

import miratec.pipi.PiMain;
import miratec.pipi.R;
import miratec.pipi.SMethods;

/**
 * Shows the bundled instruction document from assets.
 */
public class FragmentPDF extends Fragment
{
    private PDFView PDF_Viewer;

    private PiMain Act;
    private SMethods SM;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_pdf, container, false);
        Act = (PiMain)getActivity();
        SM = new SMethods(Act);

        InitView(view);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        try
        {
            // The asset name has no extension. Pages scroll vertically from page 0, with no
            // annotations and no password. If building the loader throws, a toast is shown and the
            // page goes back, 300 ms on: ChangePage drops a change within 300 ms of the last one.
            PDF_Viewer.fromAsset("instruction")
                    .enableSwipe(true) // allows to block changing pages using swipe
                    .swipeHorizontal(false)
                    .enableDoubletap(true)
                    .defaultPage(0)
                    .enableAnnotationRendering(false)
                    // allows to configure password if it is required
                    .password(null)
                    // allows to configure a ScrollHandle
                    .scrollHandle(null)
                    .load();
        }
        catch (Exception e) {SM.UIToast(R.string.CM_Error_PrepareData); new Handler().postDelayed(() -> Act.BackPrePage(), 300);}
    }

    //-------------------Function Part--------------------

    private void InitView(View view) {PDF_Viewer = view.findViewById(R.id.PDF_Viewer);}
}
