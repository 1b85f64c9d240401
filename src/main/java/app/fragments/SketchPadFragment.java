/*
 * Provides a drawing pad that keeps one drawing in the app's external storage. On creation, the
 * saved PNG, if there is one, becomes the DrawView background, and each finished stroke saves the
 * view's bitmap back to the same file. Buttons switch between a pen, whose color comes from the
 * color picker, and a wide white eraser. A clear button empties the canvas and deletes the file.
 * loadBitmap, saveBitmap and the clear button each build the path drawing/drawing.png under
 * getExternalFilesDir(null), so these three must stay in step.
 */
package app.fragments;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.divyanshu.draw.widget.DrawView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.skydoves.colorpickerview.ColorPickerView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import llc.planeenglish.planeenglish.R;

import com.skydoves.colorpickerview.ColorEnvelope;

import com.skydoves.colorpickerview.listeners.ColorEnvelopeListener;

public class SketchPadFragment extends Fragment {

    private DrawView drawView;
    private FloatingActionButton colorPickerButton, clearButton, eraserButton;
    private ColorPickerView colorPicker;
    private ImageView colorPickerCancel;
    private LinearLayout pickerLayout;
    /**
     * The pen color, restored when the pen is chosen again. It starts as black until a color is picked.
     */
    private int selectedColor = Color.BLACK;

    public SketchPadFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_sketch_pad, container, false);

        drawView =  view.findViewById(R.id.draw_layout);
        colorPickerButton = view.findViewById(R.id.color_picker);
        colorPicker = view.findViewById(R.id.colorPickerView);
        colorPickerCancel = view.findViewById(R.id.color_picker_cancel);
        pickerLayout = view.findViewById(R.id.picker_layout);
        clearButton = view.findViewById(R.id.clear_sketch);
        eraserButton = view.findViewById(R.id.eraser);

        // A null result means no drawing has been saved yet.
        Bitmap bitmap = loadBitmap("drawing");

        drawView.setStrokeWidth(10.0f);

        // The pen starts as the selected tool: its button gets the dark tint and the eraser gets
        // the normal one. The two button listeners below swap these tints.
        eraserButton.setBackgroundTintList(ColorStateList.valueOf(getContext().getColor(R.color.colorPrimary)));
        colorPickerButton.setBackgroundTintList(ColorStateList.valueOf(getContext().getColor(R.color.colorPrimaryDark)));

        if (bitmap != null) {
            drawView.setBackground(new BitmapDrawable(this.getResources(), bitmap));
            // The eraser is offered only when there is something to erase: a loaded drawing here,
            // or the first touch below.
            eraserButton.setVisibility(View.VISIBLE);
        } else {
            eraserButton.setVisibility(View.GONE);
        }

        colorPickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Choosing the pen restores stroke width 10, which the eraser replaces with 70,
                // and opens the picker.
                drawView.setStrokeWidth(10.0f);
                pickerLayout.setVisibility(View.VISIBLE);
                eraserButton.setBackgroundTintList(ColorStateList.valueOf(getContext().getColor(R.color.colorPrimary)));
                colorPickerButton.setBackgroundTintList(ColorStateList.valueOf(getContext().getColor(R.color.colorPrimaryDark)));

                // A white selection needs no call, as the view already holds white, whether from
                // the pick or from the eraser.
                if (selectedColor != Color.WHITE) {
                    drawView.setColor(selectedColor);
                }
            }
        });


        colorPicker.setColorListener(new ColorEnvelopeListener() {
            @Override
            public void onColorSelected(ColorEnvelope envelope, boolean fromUser) {
                int color =envelope.getColor();
                drawView.setColor(color);
                selectedColor = color;
            }
        });

        colorPickerCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickerLayout.setVisibility(View.GONE);

            }
        });

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Removing the background drops the loaded drawing, clearCanvas removes the
                // strokes drawn since, and deleting the file stops the next creation from
                // restoring it.
                drawView.setBackground(null);
                drawView.clearCanvas();
                File directory = new File(getContext().getExternalFilesDir(null), "drawing");

                File imageFile = new File(directory, "drawing.png");

                if (imageFile.exists()) {
                    imageFile.delete();
                }
            }
        });

        drawView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                // Action 0 is MotionEvent.ACTION_DOWN and 1 is ACTION_UP. The eraser therefore
                // appears when a stroke begins, and the bitmap is saved when the stroke ends.
                if (motionEvent.getAction() == 0) {
                    eraserButton.setVisibility(View.VISIBLE);
                }

                if (motionEvent.getAction() == 1) {
                    saveBitmap(drawView.getBitmap(), "drawing");
                }

                // Returning false leaves the event unconsumed, so DrawView still receives it and
                // draws the stroke.
                return false;
            }
        });

        eraserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                drawView.setStrokeWidth(70.0f);
                // Erasing paints white at stroke width 70. selectedColor is left unchanged, so the
                // pen button can restore it.
                drawView.setColor(getContext().getColor(R.color.color_white));
                eraserButton.setBackgroundTintList(ColorStateList.valueOf(getContext().getColor(R.color.colorPrimaryDark)));
                colorPickerButton.setBackgroundTintList(ColorStateList.valueOf(getContext().getColor(R.color.colorPrimary)));
            }
        });

        return view;
    }

    /**
     * Returns the decoded PNG from the drawing directory, or null when the file does not exist.
     */
    public Bitmap loadBitmap(String fileName) {
        File directory = new File(getContext().getExternalFilesDir(null), "drawing");

        File imageFile = new File(directory, fileName + ".png");

        if (imageFile.exists()) {
            return BitmapFactory.decodeFile(imageFile.getAbsolutePath());
        }

        return null;
    }

    public void saveBitmap(Bitmap bitmap, String fileName) {

        File directory = new File(getContext().getExternalFilesDir(null), "drawing");

        // Create imageDir
        if (!directory.exists()) {
            // The directory is created on the first save, because the file cannot be opened inside
            // a missing directory.
            directory.mkdirs();
        }

        File imageFile = new File(directory, fileName + ".png");

        FileOutputStream s = null;
        try {
            s = new FileOutputStream(imageFile);
            // PNG is lossless, so the quality value 100 has no effect on the output. Any
            // IOException, including failure to open the file, is printed and the save is skipped.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, s);
            s.flush();
            s.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
