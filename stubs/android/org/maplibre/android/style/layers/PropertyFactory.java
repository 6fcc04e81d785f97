// Stand-in for MapLibre's Android map (a renderer whose tiles come from a server that is not here):
// the layer properties RouteMap sets, each a name and a value.
package org.maplibre.android.style.layers;

public final class PropertyFactory {
    public static PropertyValue circleColor(int color) { return new PropertyValue("circle-color", color); }

    public static PropertyValue circleRadius(float radius) { return new PropertyValue("circle-radius", radius); }

    public static PropertyValue circleStrokeColor(int color) { return new PropertyValue("circle-stroke-color", color); }

    public static PropertyValue circleStrokeWidth(float width) { return new PropertyValue("circle-stroke-width", width); }

    public static PropertyValue lineCap(String cap) { return new PropertyValue("line-cap", cap); }

    public static PropertyValue lineColor(int color) { return new PropertyValue("line-color", color); }

    public static PropertyValue lineJoin(String join) { return new PropertyValue("line-join", join); }

    public static PropertyValue lineWidth(float width) { return new PropertyValue("line-width", width); }

    public static final class PropertyValue {
        public final String name;
        public final Object value;

        PropertyValue(String name, Object value) {
            this.name = name;
            this.value = value;
        }
    }
}
