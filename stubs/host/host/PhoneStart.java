// Stand-in for the phone's screen: the README's start command. It boots the phone, launches the
// app from its launcher intent, lets it run (-Dstart.seconds, 10 by default), then prints the texts
// on screen, dialogs and toasts included, and writes a PNG of the window (-Dstart.png).
package host;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneStart {

    @Test
    public void Start() throws Exception {
        Phone.Boot();
        Phone.Launch();
        Phone.Run(1000L * Integer.getInteger("start.seconds", 10));

        Activity A = Phone.Top();
        System.out.println("== Screen: " + (A == null ? "(app closed)" : A.getClass().getSimpleName()));
        if (A == null) {
            return;
        }
        View Root = A.getWindow().getDecorView();
        PrintTexts(Root);
        Bitmap Shot = Bitmap.createBitmap(Math.max(Root.getWidth(), 1), Math.max(Root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas C = new Canvas(Shot);
        C.drawColor(Color.WHITE);
        Root.draw(C);
        for (Dialog D : ShadowDialog.getShownDialogs()) {
            if (D.isShowing()) {
                View DV = D.getWindow().getDecorView();
                System.out.println("== Dialog");
                PrintTexts(DV);
                C.drawColor(0x80000000);
                C.save();
                C.translate((Shot.getWidth() - DV.getWidth()) / 2f, (Shot.getHeight() - DV.getHeight()) / 2f);
                DV.draw(C);
                C.restore();
            }
        }
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("== Toast: " + ShadowToast.getTextOfLatestToast());
        }
        String Png = System.getProperty("start.png", "target/screen.png");
        try (FileOutputStream Out = new FileOutputStream(Png)) {
            Shot.compress(Bitmap.CompressFormat.PNG, 100, Out);
        }
        System.out.println("== Window written to " + Png);
    }

    static void PrintTexts(View V) {
        if (V.getVisibility() != View.VISIBLE) {
            return;
        }
        if (V instanceof TextView && ((TextView) V).getText().length() > 0) {
            System.out.println("  " + ((TextView) V).getText());
        }
        if (V instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) V).getChildCount(); i++) {
                PrintTexts(((ViewGroup) V).getChildAt(i));
            }
        }
    }
}
