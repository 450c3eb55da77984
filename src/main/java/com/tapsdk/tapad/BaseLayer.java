/*
 * Draws one shape layer. draw builds the layer matrix from the parent matrix and the animated
 * position, rotation, scale and anchor, then fills each group's combined paths with that group's
 * paint. setProgress drives every registered animation, and draw then reads their values.
 * resolveKeyPath walks the layer, group and content names to collect matching key paths.
 */
package com.tapsdk.tapad;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

/** A shape layer: its transform and groups, each group's paths filled with the group's colour. */
public class BaseLayer {
    public static final class Group {
        public String name;
        public final List<Content> contents = new ArrayList<>();
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        public Group() {
            paint.setColor(Color.TRANSPARENT);
        }
    }

    public String name;
    public BaseKeyframeAnimation<?, PointF> position;
    public BaseKeyframeAnimation<?, PointF> anchor;
    public BaseKeyframeAnimation<?, PointF> scale;
    public BaseKeyframeAnimation<?, Float> rotation;
    // the first group is drawn on top
    public final List<Group> groups = new ArrayList<>();
    private final List<BaseKeyframeAnimation<?, ?>> animations = new ArrayList<>();
    private final Matrix matrix = new Matrix();
    private final Path path = new Path();

    public void addAnimation(BaseKeyframeAnimation<?, ?> animation) {
        animations.add(animation);
    }

    public void addGroup(Group group) {
        List<Content> contents = group.contents;
        for (int i = contents.size() - 1; i >= 0; i--) {
            // Content i receives the items after it as contentsBefore and the items before it as
            // contentsAfter, so of three items the middle one gets [item 2] and [item 0].
            contents.get(i).setContents(contents.subList(i + 1, contents.size()), contents.subList(0, i));
        }
        groups.add(group);
    }

    public void setProgress(float progress) {
        for (int i = 0; i < animations.size(); i++) {
            animations.get(i).setProgress(progress);
        }
    }

    public void draw(Canvas canvas, Matrix parentMatrix) {
        // The pre-operations act on points in reverse call order: a point is moved by minus the
        // anchor, then scaled, rotated and translated by position, and finally mapped by the
        // parent matrix.
        matrix.set(parentMatrix);
        if (position != null) {
            PointF p = position.getValue();
            matrix.preTranslate(p.x, p.y);
        }
        if (rotation != null) {
            matrix.preRotate(rotation.getValue());
        }
        if (scale != null) {
            PointF s = scale.getValue();
            // Scale values are percentages, so 100 leaves the size unchanged.
            matrix.preScale(s.x / 100f, s.y / 100f);
        }
        if (anchor != null) {
            PointF a = anchor.getValue();
            matrix.preTranslate(-a.x, -a.y);
        }
        // Groups are drawn from last to first, so the first group ends up on top.
        for (int i = groups.size() - 1; i >= 0; i--) {
            Group group = groups.get(i);
            path.reset();
            // Only PathContent items add geometry; any other content is skipped when drawing.
            for (Content content : group.contents) {
                if (content instanceof PathContent) {
                    path.addPath(((PathContent) content).getPath());
                }
            }
            // The path is transformed instead of the canvas, so the canvas matrix is left as it
            // was.
            path.transform(matrix);
            canvas.drawPath(path, group.paint);
        }
    }

    public void resolveKeyPath(KeyPath keyPath, int depth, ArrayList<KeyPath> accumulator, KeyPath currentPartialKeyPath) {
        // The layer name is matched at depth, each group name at depth+1, and contents resolve
        // from depth+2, each step adding its own name to the partial key path.
        if (!keyPath.matches(name, depth)) {
            return;
        }
        KeyPath layerPath = currentPartialKeyPath.addKey(name);
        for (Group group : groups) {
            if (!keyPath.matches(group.name, depth + 1)) {
                continue;
            }
            KeyPath groupPath = layerPath.addKey(group.name);
            for (Content content : group.contents) {
                if (content instanceof KeyPathElementContent) {
                    ((KeyPathElementContent) content).resolveKeyPath(keyPath, depth + 2, accumulator, groupPath);
                }
            }
        }
    }
}
