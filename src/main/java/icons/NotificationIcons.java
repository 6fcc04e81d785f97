package icons;

import com.callario.neto.R;

/** Íconos de las cinco pestañas de la barra inferior. */
public final class NotificationIcons {
    public static final int home = R.drawable.home;
    public static final int calculate = R.drawable.calculate;
    public static final int miles = R.drawable.miles;
    public static final int shifts = R.drawable.shifts;
    public static final int more = R.drawable.more;
}
