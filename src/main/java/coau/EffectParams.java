/*
 * Mutable holder for six effect settings (scale, vertical scale, radius, color, alpha and an
 * enabled flag), each a public field that also has a plain getter and setter. Every field starts
 * with a usable default, so a new instance works without any setter call. The setters store values
 * as given and check no ranges.
 */
package coau;

public class EffectParams {
  public float scale = 1.0F;
  
  public float radius = 12.0F;
  
  public int colorValue = 201326592;
  
  public float alphaValue = 0.9F;
  
  public float scaleY = 1.0F;
  
  /**
   * Starts enabled; only setEnabled(false) or a direct field write turns it off.
   */
  public boolean enabled = true;
  
  public float getScale() {
    return this.scale;
  }
  
  public int getColorValue() {
    return this.colorValue;
  }
  
  public float getRadius() {
    return this.radius;
  }
  
  public float getScaleY() {
    return this.scaleY;
  }
  
  public float getAlphaValue() {
    return this.alphaValue;
  }
  
  public boolean isEnabled() {
    return this.enabled;
  }
  
  public void setScale(float scale) {
    this.scale = scale;
  }
  
  public void setRadius(float radius) {
    this.radius = radius;
  }
  
  public void setScaleY(float scaleY) {
    this.scaleY = scaleY;
  }
  
  public void setAlphaValue(float alphaValue) {
    this.alphaValue = alphaValue;
  }
  
  public void setColorValue(int colorValue) {
    this.colorValue = colorValue;
  }
  
  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }
}
