package com.lanbevo.citypizza.CityPizza;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app (README: the start command): the stand-in service, then the launcher activity in
 * Robolectric as the host; once the home is up it prints the texts on screen and saves a screenshot
 * to target/start.png. Not one of the tests: its name does not end in Test.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {

    @Test
    public void start() throws Exception {
        View screen = main.getWindow().getDecorView();
        waitFor(() -> ((TextView) main.findViewById(R.id.txtAddress)).getText().length() > 0
                && ((android.widget.ImageView) main.findViewById(R.id.imgLogo)).getDrawable() != null);
        print(screen);
        Bitmap shot = Bitmap.createBitmap(Math.max(screen.getWidth(), 1), Math.max(screen.getHeight(), 1), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        try (OutputStream out = new FileOutputStream("target/start.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/start.png");
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
