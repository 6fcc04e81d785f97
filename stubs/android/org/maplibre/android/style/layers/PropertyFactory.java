// Stand-in for MapLibre's Android map (a renderer whose tiles come from a server that is not here):
// the layer properties RouteMap sets, each a name and a value.
package org.maplibre.android.style.layers;

public final class PropertyFactory {
    public static PropertyValue a(int color) { return new PropertyValue("circle-color", color); }

    public static PropertyValue b(float radius) { return new PropertyValue("circle-radius", radius); }

    public static PropertyValue c(int color) { return new PropertyValue("circle-stroke-color", color); }

    public static PropertyValue d(float width) { return new PropertyValue("circle-stroke-width", width); }

    public static PropertyValue e(String cap) { return new PropertyValue("line-cap", cap); }

    public static PropertyValue f(int color) { return new PropertyValue("line-color", color); }

    public static PropertyValue g(String join) { return new PropertyValue("line-join", join); }

    public static PropertyValue h(float width) { return new PropertyValue("line-width", width); }

    public static final class PropertyValue {
        public final String name;
        public final Object value;

        PropertyValue(String name, Object value) {
            this.name = name;
            this.value = value;
        }
    }
}
