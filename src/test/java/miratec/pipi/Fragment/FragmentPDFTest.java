/*
 * Robolectric tests of the instructions page, reached from the edit page's guide row. With the
 * bundled asset, the PDF viewer loads one page. With the NoInstruction shadow in place, opening
 * the asset fails: the page shows a toast and the edit page comes back.
 */
package miratec.pipi.Fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetManager;

import com.github.barteksc.pdfviewer.PDFView;

import host.Phone;
import miratec.pipi.PiMain;
import miratec.pipi.R;

import java.io.FileNotFoundException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager14;
import org.robolectric.shadows.ShadowToast;

// J14: the instructions page
@RunWith(RobolectricTestRunner.class)
public class FragmentPDFTest {

    @After
    public void Off() {
        Phone.Shutdown();
    }

    @Test
    public void GuideOpensTheBundledInstruction() throws Exception {
        PiMain A = SavedDevice.Start();
        SavedDevice.Open(A, R.id.LN_AH_FootC, FragmentEdit.class);
        // Opening the page through the guide row loads the bundled PDF into PDF_Viewer.
        FragmentPDF P = SavedDevice.Open(A, R.id.LN_EDT_Guide, FragmentPDF.class);
        assertEquals(1, ((PDFView) SavedDevice.View(P, R.id.PDF_Viewer)).getPageCount());
    }

    // An app package without the instruction asset
    @Implements(value = AssetManager.class, minSdk = 34)
    public static class NoInstruction extends ShadowArscAssetManager14 {
        /**
         * Replaces the static native asset opener for SDK 34 and up: only the name "instruction"
         * throws FileNotFoundException, and every other name goes to the normal shadow, so the
         * rest of the app still loads its assets.
         */
        @Implementation
        protected static long nativeOpenAsset(long Ptr, String Name, int Mode) throws FileNotFoundException {
            if (Name.equals("instruction")) throw new FileNotFoundException(Name);
            return ShadowArscAssetManager14.nativeOpenAsset(Ptr, Name, Mode);
        }
    }

    @Test
    @Config(shadows = NoInstruction.class)
    public void WithoutTheAssetThePageSaysSoAndGoesBack() throws Exception {
        PiMain A = SavedDevice.Start();
        SavedDevice.Open(A, R.id.LN_AH_FootC, FragmentEdit.class);
        // Waits before the tap; a page change made within 300 ms of the last is dropped.
        Phone.Run(400);
        A.findViewById(R.id.LN_EDT_Guide).performClick();
        // The PDF page must open first, then give way to a resumed edit page, so a page that never
        // opened cannot pass.
        assertTrue(Phone.RunUntil(3000, () -> A.CurrentFragment instanceof FragmentPDF));
        assertTrue(Phone.RunUntil(3000, () -> A.CurrentFragment instanceof FragmentEdit && A.CurrentFragment.isResumed()));
        assertEquals("Error while preparing data.", ShadowToast.getTextOfLatestToast());
    }
}
