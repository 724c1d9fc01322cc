// Stand-in for the simple-crop-image library's CropImage; not the real library.
// Takes the centred crop at aspectX:aspectY, scales it to outputX x outputY and writes it back
// to "image-path" as JPEG (quality 90).
package eu.janmuller.android.simplecropimage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.FileOutputStream;
import java.io.IOException;

public class CropImage extends Activity {
    public static final String IMAGE_PATH = "image-path";

    private String imagePath;
    private Bitmap source;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        imagePath = getIntent().getStringExtra(IMAGE_PATH);
        source = imagePath == null ? null : BitmapFactory.decodeFile(imagePath);
        if (source == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        // The user cannot move or resize the crop area in this stub, unlike the library, whose
        // highlight box is dragged.
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        ImageView image = new ImageView(this);
        image.setImageBitmap(source);
        root.addView(image, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        LinearLayout buttons = new LinearLayout(this);
        Button save = new Button(this);
        save.setText("Save");
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { save(); }
        });
        Button cancel = new Button(this);
        cancel.setText("Cancel");
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        buttons.addView(save);
        buttons.addView(cancel);
        root.addView(buttons);
        setContentView(root);
    }

    private void save() {
        Intent in = getIntent();
        int aspectX = Math.max(1, in.getIntExtra("aspectX", 1));
        int aspectY = Math.max(1, in.getIntExtra("aspectY", 1));
        int w = source.getWidth(), h = source.getHeight();
        // Largest centred rectangle with the requested aspect ratio.
        int cw = w, ch = (int) ((long) w * aspectY / aspectX);
        if (ch > h) {
            ch = h;
            cw = (int) ((long) h * aspectX / aspectY);
        }
        cw = Math.max(1, cw);
        ch = Math.max(1, ch);
        Bitmap out = Bitmap.createBitmap(source, (w - cw) / 2, (h - ch) / 2, cw, ch);
        int outX = in.getIntExtra("outputX", 0), outY = in.getIntExtra("outputY", 0);
        if (outX > 0 && outY > 0 && (in.getBooleanExtra("scale", true) || outX < cw || outY < ch)) {
            out = Bitmap.createScaledBitmap(out, outX, outY, true);
        }
        try (FileOutputStream fos = new FileOutputStream(imagePath)) {
            if (!out.compress(Bitmap.CompressFormat.JPEG, 90, fos)) throw new IOException("compress failed");
        } catch (IOException e) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        setResult(RESULT_OK, new Intent().putExtra(IMAGE_PATH, imagePath));
        finish();
    }
}
