/*
 * Displays up to four styled text lines with an optional image on either side, for data described
 * by a FormattedData control. render looks up the line views, reveals the image containers the
 * control asks for and narrows the text column to make room. bindData then fills lines and images
 * from the control, resolving bindings through the view model. Images are taken from the control's
 * image list in order, left side first.
 */
package com.prilavik.one.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prilavik.one.R;
import com.prilavik.one.data.AppDefinition;
import com.prilavik.one.data.ViewModel;
import com.prilavik.one.control.FormattedData;
import com.prilavik.one.control.ImageControl;
import com.prilavik.one.image.ImageUtils;
import com.prilavik.one.image.PicassoManager;
import com.prilavik.one.utils.StringUtils;

import java.util.List;

public class FormattedFieldView extends OneControlView<FormattedData> {
    /**
     * Four fixed slots. bindData hides any slot without matching styled text and ignores texts
     * beyond the fourth.
     */
    private TextView[] lineViews;
    /**
     * Only looked up when that side is enabled, so they stay null otherwise and are only used
     * under the same checks.
     */
    private ImageView leftImage;
    private ImageView rightImage;


    public FormattedFieldView(Context context, AppDefinition app, FormattedData data, ViewModel viewModel) {
        super(context, app, data, viewModel);
    }

    @Override
    protected void render() {
        inflate(getContext(), R.layout.app_formatted_field, this);

        LinearLayout linesLayout = (LinearLayout)this.findViewById(R.id.formatted_lines);
        lineViews = new TextView[] {
                (TextView) this.findViewById(R.id.formatted_line1),
                (TextView) this.findViewById(R.id.formatted_line2),
                (TextView) this.findViewById(R.id.formatted_line3),
                (TextView) this.findViewById(R.id.formatted_line4)
        };

        int imagesWeight = 0;
        int margin_start = 0;
        int margin_end = 0;

        if (getOneControl().getImageOnLeft()) {
            leftImage = (ImageView) this.findViewById(R.id.formatted_left_image);
            ((View)leftImage.getParent()).setVisibility(View.VISIBLE);
            // A 2dp gap separates the text column from each visible image.
            margin_start = ImageUtils.dpToPx(2);
            imagesWeight++;
        }

        if (getOneControl().getImageOnRight()) {
            rightImage = (ImageView) this.findViewById(R.id.formatted_right_image);
            ((View)rightImage.getParent()).setVisibility(View.VISIBLE);
            margin_end = ImageUtils.dpToPx(2);
            imagesWeight++;
        }

        //Give space for images:
        if(imagesWeight>0) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) linesLayout.getLayoutParams();
            // The column loses one unit of layout weight per image; e.g. two images on a column of
            // weight 4 leave weight 2.
            params.weight = params.weight - imagesWeight;
            params.setMarginStart(margin_start);
            params.setMarginEnd(margin_end);
            linesLayout.setLayoutParams(params);
        }

        // The field is display-only and takes neither focus nor clicks itself.
        this.setFocusable(false);
        this.setClickable(false);
    }

    @Override
    protected void bindData() {
        // Only load the images visible:
        int imageIndex = 0;
        if (getOneControl().getImageOnLeft()) {
            loadImage(leftImage, imageIndex++);
        }

        if (getOneControl().getImageOnRight()) {
            loadImage(rightImage, imageIndex);
        }

        List<FormattedData.StyledText> styledTexts = getOneControl().getStyledTexts();
        for(int i=0; i<lineViews.length; i++) {
            TextView line = lineViews[i];
            if (styledTexts!=null && i<styledTexts.size()) {
                FormattedData.StyledText line_data = styledTexts.get(i);
                line.setText(getViewModel().resolveBindings(line_data.getText()));
                line.setVisibility(View.VISIBLE);
                line_data.getStyle().applyStyle(line);
            } else {
                //No data for line, so hide it:
                line.setText(null);
                line.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A missing list or an index past its end leaves the view unchanged, and an invalid image
     * clears it. Otherwise a local drawable is preferred, and the resolved URL goes to
     * PicassoManager only when there is no drawable and the URL is not blank.
     */
    private void loadImage(ImageView imageView, int index){
        if (getOneControl().getImages()!=null && getOneControl().getImages().size()>index){
            ImageControl imageControl = getOneControl().getImages().get(index);
            if (imageControl.getValid()) {
                Drawable drawable = ImageUtils.getImageDrawable(imageControl);
                if (drawable != null) {
                    imageView.setImageDrawable(drawable);
                } else {
                    String url = imageControl.resolveUrl(getViewModel());
                    if (StringUtils.isNotBlank(url)) {
                        PicassoManager.loadIntoView(imageView, url);
                    }
                }
            } else {
                // Clear previous, if any.
                imageView.setImageDrawable(null);
            }
        }

    }
}
