/*
 * Builds and caches the Android Path for an animated star or regular polygon. The constructor
 * turns the shape's properties into keyframe animations, adds them to the layer and listens to
 * each one. Any value change clears pathValid and invalidates the drawable. getPath rebuilds
 * lazily: it runs the star or polygon builder, which traces the outline around the origin from the
 * current values and then offsets it by the animated position, and it then applies the trim path
 * picked up in setContents. addValueCallback lets callers override single animated properties.
 */
package com.tapsdk.tapad;

import android.graphics.Path;
import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

public final class PolystarContent
    implements PathContent, BaseKeyframeAnimation.AnimationListener, KeyPathElementContent {
  /**
   * Scale factors for Bezier handle length: a star handle is radius × roundedness × the first, a
   * polygon handle radius × roundedness × the second.
   */
  private static final float POLYSTAR_MAGIC_NUMBER = 0.47829f;
  private static final float POLYGON_MAGIC_NUMBER = 0.25f;

  public final LottieDrawable drawable;
  /**
   * One Path reused for every rebuild and reset first each time, so a Path returned earlier
   * changes when the shape is rebuilt.
   */
  public final Path path = new Path();
  public final String name;
  /**
   * The raw type value is compared with 1 in the constructor, but getPath maps it through
   * EnumOrdinals before choosing the builder.
   */
  public final int polystarType;
  public final BaseKeyframeAnimation<?, PointF> positionAnimation;
  public final FloatKeyframeAnimation pointsAnimation;
  public final FloatKeyframeAnimation rotationAnimation;
  // null unless the shape is a star
  public final FloatKeyframeAnimation innerRadiusAnimation;
  public final FloatKeyframeAnimation outerRadiusAnimation;
  // null unless the shape is a star
  public final FloatKeyframeAnimation innerRoundnessAnimation;
  public final FloatKeyframeAnimation outerRoundnessAnimation;

  /**
   * Cleared by onValueChanged and set again once getPath has rebuilt the outline.
   */
  public boolean pathValid;
  /**
   * Null until setContents finds a matching trim path.
   */
  public TrimPathContent trimPath;

  public PolystarContent(LottieDrawable drawable, BaseLayer layer, PolystarShape polystarShape) {
    this.drawable = drawable;
    name = polystarShape.getName();
    polystarType = polystarShape.getType();
    // Points, position, rotation, outer radius and outer roundedness are created for both shapes;
    // the two inner animations are created only for the star type.
    pointsAnimation = (FloatKeyframeAnimation) polystarShape.getPoints().createAnimation();
    positionAnimation = polystarShape.getPosition().createAnimation();
    rotationAnimation = (FloatKeyframeAnimation) polystarShape.getRotation().createAnimation();
    outerRadiusAnimation = (FloatKeyframeAnimation) polystarShape.getOuterRadius().createAnimation();
    outerRoundnessAnimation =
        (FloatKeyframeAnimation) polystarShape.getOuterRoundedness().createAnimation();
    // type 1 is a star
    if (polystarType == 1) {
      innerRadiusAnimation =
          (FloatKeyframeAnimation) polystarShape.getInnerRadius().createAnimation();
      innerRoundnessAnimation =
          (FloatKeyframeAnimation) polystarShape.getInnerRoundedness().createAnimation();
    } else {
      innerRoundnessAnimation = null;
      innerRadiusAnimation = null;
    }

    // Adding to the layer and listening are guarded by the same star check, so the null inner
    // animations are never passed on.
    layer.addAnimation(pointsAnimation);
    layer.addAnimation(positionAnimation);
    layer.addAnimation(rotationAnimation);
    layer.addAnimation(outerRadiusAnimation);
    layer.addAnimation(outerRoundnessAnimation);
    if (polystarType == 1) {
      layer.addAnimation(innerRadiusAnimation);
      layer.addAnimation(innerRoundnessAnimation);
    }

    pointsAnimation.addUpdateListener(this);
    positionAnimation.addUpdateListener(this);
    rotationAnimation.addUpdateListener(this);
    outerRadiusAnimation.addUpdateListener(this);
    outerRoundnessAnimation.addUpdateListener(this);
    if (polystarType == 1) {
      innerRadiusAnimation.addUpdateListener(this);
      innerRoundnessAnimation.addUpdateListener(this);
    }
  }

  /**
   * Also registered in the trim path's listener list; it only marks the path stale and requests a
   * redraw, and the rebuild waits for the next getPath.
   */
  @Override
  public void onValueChanged() {
    pathValid = false;
    drawable.invalidateSelf();
  }

  /**
   * Only type-1 trim paths from the contents before this shape are taken; when several match, the
   * last one in the list wins, because each one overwrites the field.
   */
  @Override
  public void setContents(List<Content> contentsBefore, List<Content> contentsAfter) {
    for (int i = 0; i < contentsBefore.size(); i++) {
      Content content = contentsBefore.get(i);
      if (content instanceof TrimPathContent) {
        TrimPathContent trimPath = (TrimPathContent) content;
        if (trimPath.type == 1) {
          this.trimPath = trimPath;
          trimPath.listeners.add(this);
        }
      }
    }
  }

  @Override
  public String getName() {
    return name;
  }

  /**
   * Returns the cached path while it is valid; an ordinal matching neither builder leaves only an
   * empty closed path.
   */
  @Override
  public Path getPath() {
    if (pathValid) {
      return path;
    }
    path.reset();

    // ordinal 0 is a star, ordinal 1 a polygon
    int typeOrdinal = EnumOrdinals.ordinal(polystarType);
    if (typeOrdinal == 0) {
      createStarPath();
    } else if (typeOrdinal == 1) {
      createPolygonPath();
    }

    path.close();
    // The trim is applied last, so it cuts the finished and offset outline.
    Utils.applyTrimPathIfNeeded(path, trimPath);
    pathValid = true;
    return path;
  }

  /**
   * Reads innerRadiusAnimation without a null check, so it relies on the constructor having
   * created the star-only animations; vertices alternate between the inner and outer radius every
   * half point angle.
   */
  private void createStarPath() {
    float points = pointsAnimation.getValue();

    // start angle
    double currentAngle =
        Math.toRadians((rotationAnimation != null ? rotationAnimation.getValue() : 0.0) - 90.0);

    float anglePerPoint = (float) (2d * Math.PI / (double) points);
    float halfPointAngle = anglePerPoint / 2f;
    // Example: 5.5 points give partialPointAmount 0.5, anglePerPoint ≈ 1.142 rad and
    // halfPointAngle ≈ 0.571, so the start angle moves on by about 0.286 rad.
    float partialPointAmount = points - (int) points;
    if (partialPointAmount != 0) {
      currentAngle += halfPointAngle * (1f - partialPointAmount);
    }
    float outerRadius = outerRadiusAnimation.getValue();
    float innerRadius = innerRadiusAnimation.getValue();

    float innerRoundedness;
    float outerRoundedness;
    // Roundedness is stored as a percentage and scaled to 0–1; a missing animation counts as 0.
    if (innerRoundnessAnimation != null) {
      innerRoundedness = innerRoundnessAnimation.getValue() / 100f;
    } else {
      innerRoundedness = 0f;
    }
    if (outerRoundnessAnimation != null) {
      outerRoundedness = outerRoundnessAnimation.getValue() / 100f;
    } else {
      outerRoundedness = 0f;
    }

    float x;
    float y;
    float previousX;
    float previousY;
    float partialPointRadius = 0;
    if (partialPointAmount != 0) {
      // The partial point's tip sits between the two radii, e.g. inner 10, outer 20 and a fraction
      // of 0.5 give 15, and the outline starts there.
      partialPointRadius = innerRadius + partialPointAmount * (outerRadius - innerRadius);
      x = (float) (partialPointRadius * Math.cos(currentAngle));
      y = (float) (partialPointRadius * Math.sin(currentAngle));
      path.moveTo(x, y);
      currentAngle += anglePerPoint * partialPointAmount / 2f;
    } else {
      x = (float) (outerRadius * Math.cos(currentAngle));
      y = (float) (outerRadius * Math.sin(currentAngle));
      path.moveTo(x, y);
      // With whole points and no rotation, the start angle of −90° puts the first vertex straight
      // above the origin in Android's y-down space.
      currentAngle += halfPointAngle;
    }

    // True means the line will go to outer radius. False means inner radius.
    boolean longSegment = false;
    // Two segments per point, rounded up: 5.5 points give 12 segments and 5 points give 10;
    // longSegment starts false, so the first segment goes to the inner radius.
    double numPoints = Math.ceil(points) * 2;
    for (int i = 0; i < numPoints; i++) {
      float radius = longSegment ? outerRadius : innerRadius;
      float dTheta = halfPointAngle;
      // For a partial star, the second-last step turns by the shortened angle and the last vertex
      // uses the partial radius, so the outline closes back onto its starting tip.
      if (partialPointRadius != 0 && i == numPoints - 2) {
        dTheta = anglePerPoint * partialPointAmount / 2f;
      }
      if (partialPointRadius != 0 && i == numPoints - 1) {
        radius = partialPointRadius;
      }
      previousX = x;
      previousY = y;
      x = (float) (radius * Math.cos(currentAngle));
      y = (float) (radius * Math.sin(currentAngle));

      if (innerRoundedness == 0 && outerRoundedness == 0) {
        path.lineTo(x, y);
      } else {
        // Each handle direction is perpendicular to the radius at its vertex (angle minus 90°), so
        // the curve leaves and enters tangentially.
        float cp1Theta = (float) (Math.atan2(previousY, previousX) - Math.PI / 2f);
        float cp1Dx = (float) Math.cos(cp1Theta);
        float cp1Dy = (float) Math.sin(cp1Theta);
        float cp2Theta = (float) (Math.atan2(y, x) - Math.PI / 2f);
        float cp2Dx = (float) Math.cos(cp2Theta);
        float cp2Dy = (float) Math.sin(cp2Theta);

        // The previous vertex lies on the opposite radius to the current one, so each side's
        // handle takes the roundedness and radius of its own vertex.
        float cp1Roundedness = longSegment ? innerRoundedness : outerRoundedness;
        float cp2Roundedness = longSegment ? outerRoundedness : innerRoundedness;
        float cp1Radius = longSegment ? innerRadius : outerRadius;
        float cp2Radius = longSegment ? outerRadius : innerRadius;

        float cp1x = cp1Radius * cp1Roundedness * POLYSTAR_MAGIC_NUMBER * cp1Dx;
        float cp1y = cp1Radius * cp1Roundedness * POLYSTAR_MAGIC_NUMBER * cp1Dy;
        float cp2x = cp2Radius * cp2Roundedness * POLYSTAR_MAGIC_NUMBER * cp2Dx;
        float cp2y = cp2Radius * cp2Roundedness * POLYSTAR_MAGIC_NUMBER * cp2Dy;

        // The handles at the partial tip, on the first and last segments, shrink by the same
        // fraction as the point.
        if (partialPointAmount != 0) {
          if (i == 0) {
            cp1x *= partialPointAmount;
            cp1y *= partialPointAmount;
          } else if (i == numPoints - 1) {
            cp2x *= partialPointAmount;
            cp2y *= partialPointAmount;
          }
        }

        path.cubicTo(previousX - cp1x, previousY - cp1y, x + cp2x, y + cp2y, x, y);
      }

      currentAngle += dTheta;
      longSegment = !longSegment;
    }

    // The outline is built around the origin and moved by the position value read at rebuild time.
    PointF position = positionAnimation.getValue();
    path.offset(position.x, position.y);
    path.close();
  }

  /**
   * Only the outer radius and outer roundedness shape the polygon.
   */
  private void createPolygonPath() {
    // Fractional point counts are floored, e.g. 5.7 gives 5 sides.
    int points = (int) Math.floor(pointsAnimation.getValue());
    // start angle
    double currentAngle =
        Math.toRadians((rotationAnimation != null ? rotationAnimation.getValue() : 0.0) - 90.0);

    float polygonRoundedness = outerRoundnessAnimation.getValue() / 100f;
    float radius = outerRadiusAnimation.getValue();
    float x = (float) (Math.cos(currentAngle) * radius);
    float y = (float) (Math.sin(currentAngle) * radius);
    path.moveTo(x, y);

    // Example: 5 sides give 72° (≈1.257 rad) per step; the loop runs 5 times and the last vertex
    // lands back on the start.
    double anglePerPoint = ((float) (2 * Math.PI / points));
    currentAngle += anglePerPoint;
    double numPoints = Math.ceil(points);
    for (int i = 0; i < numPoints; i++) {
      float previousX = x;
      float previousY = y;
      x = (float) (Math.cos(currentAngle) * radius);
      y = (float) (Math.sin(currentAngle) * radius);

      if (polygonRoundedness != 0) {
        double cp1Theta = (float) (Math.atan2(previousY, previousX) - Math.PI / 2f);
        float cp1Dx = (float) Math.cos(cp1Theta);
        float cp1Dy = (float) Math.sin(cp1Theta);
        double cp2Theta = (float) (Math.atan2(y, x) - Math.PI / 2f);
        float cp2Dx = (float) Math.cos(cp2Theta);
        float cp2Dy = (float) Math.sin(cp2Theta);

        // One scale serves both handles because every vertex shares the radius, e.g. radius 100
        // and 50% roundedness give 100 × 0.5 × 0.25 = 12.5.
        float cpScale = radius * polygonRoundedness * POLYGON_MAGIC_NUMBER;

        path.cubicTo(previousX - cp1Dx * cpScale, previousY - cpScale * cp1Dy,
            x + cp2Dx * cpScale, y + cpScale * cp2Dy, x, y);
      } else {
        path.lineTo(x, y);
      }

      currentAngle += anglePerPoint;
    }

    PointF position = positionAnimation.getValue();
    path.offset(position.x, position.y);
    path.close();
  }

  /**
   * Properties are matched by identity; inner-radius and inner-roundedness callbacks are ignored
   * for a polygon, whose inner animations are null, and unknown properties are ignored.
   */
  @Override
  @SuppressWarnings("unchecked")
  public <T> void addValueCallback(T property, LottieValueCallback<T> callback) {
    if (property == LottieProperty.POLYSTAR_POINTS) {
      pointsAnimation.setValueCallback((LottieValueCallback<Float>) callback);
    } else if (property == LottieProperty.POLYSTAR_ROTATION) {
      rotationAnimation.setValueCallback((LottieValueCallback<Float>) callback);
    } else if (property == LottieProperty.POSITION) {
      positionAnimation.setValueCallback((LottieValueCallback<PointF>) callback);
    } else if (property == LottieProperty.POLYSTAR_INNER_RADIUS && innerRadiusAnimation != null) {
      innerRadiusAnimation.setValueCallback((LottieValueCallback<Float>) callback);
    } else if (property == LottieProperty.POLYSTAR_OUTER_RADIUS) {
      outerRadiusAnimation.setValueCallback((LottieValueCallback<Float>) callback);
    } else if (property == LottieProperty.POLYSTAR_INNER_ROUNDEDNESS && innerRoundnessAnimation != null) {
      innerRoundnessAnimation.setValueCallback((LottieValueCallback<Float>) callback);
    } else if (property == LottieProperty.POLYSTAR_OUTER_ROUNDEDNESS) {
      outerRoundnessAnimation.setValueCallback((LottieValueCallback<Float>) callback);
    }
  }

  @Override
  public void resolveKeyPath(
      KeyPath keyPath, int depth, ArrayList accumulator, KeyPath currentPartialKeyPath) {
    // Matching is delegated to MiscUtils, with this content as the element that is matched.
    MiscUtils.resolveKeyPath(keyPath, depth, accumulator, currentPartialKeyPath, this);
  }
}
