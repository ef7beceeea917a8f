/*
 * A card that inflates its own layout and shows one UPCSwatch: a color bar from the swatch's look
 * color, the product and shade names in the current language, and a PNG loaded from the app's
 * assets by UPC. An applied flag controls the color bar's opacity: full when applied and 0.3 when
 * not. setProduct resets the flag to applied.
 */
package com.selverel.mfehairkit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.selverel.hairtracker.model.UPCSwatch;

import java.io.IOException;
import java.io.InputStream;

public class BottomProductCard extends FrameLayout {
  private TextView productName;
  private TextView shadeName;
  private View bottomColorBar;
  private ImageView productImage;
  private boolean isApplied = true;

  public BottomProductCard(@NonNull Context context) {
    super(context);
    init();
  }

  public BottomProductCard(@NonNull Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public BottomProductCard(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init();
  }

  private void init() {
    // Attaching to this FrameLayout makes the inflated views its children, which the findViewById
    // calls below depend on.
    LayoutInflater.from(getContext()).inflate(R.layout.bottom_product_card, this, true);

    productName = findViewById(R.id.product_text_name);
    shadeName = findViewById(R.id.product_text_shade);
    bottomColorBar = findViewById(R.id.product_color_bar);
    productImage = findViewById(R.id.product_image);
  }

  public void setProduct(UPCSwatch product) {
    //reset alpha
    this.bottomColorBar.setAlpha(1);
    // The look color is passed through Utils.colorOpaqueNoWhite before it is used as the bar's
    // background.
    this.bottomColorBar.setBackgroundColor(Utils.colorOpaqueNoWhite(product.getLook().getColor()));
    this.productName.setText(product.getProductName().get(Settings.CURRENT_LANGUAGE));
    this.shadeName.setText(product.getUpcName().get(Settings.CURRENT_LANGUAGE));
    // Builds a path such as "swatch/<upc>.png" relative to the assets root.
    String imagePath = "swatch" + "/" + product.getUpc() + ".png";
    // try-with-resources closes the stream. A missing asset only logs the stack trace and leaves
    // the previous product's image showing.
    try (InputStream in = getContext().getAssets().open(imagePath)) {
      Bitmap bitmap = BitmapFactory.decodeStream(in);
      this.productImage.setImageBitmap(bitmap);
    } catch (IOException e) {
      e.printStackTrace();
    }
    isApplied = true;
  }
  public boolean isApplied() {
    return isApplied;
  }

  /**
   * Only the color bar's alpha reflects the flag; the text and image are left unchanged.
   */
  public void setApplied(boolean applied) {
    isApplied = applied;
    if(isApplied){
      this.bottomColorBar.setAlpha(1);
    }else{
      this.bottomColorBar.setAlpha(0.3f);
    }
  }
}
