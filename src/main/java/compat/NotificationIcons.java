package compat;

import com.callario.neto.R;

/** Ícono pequeño de las notificaciones de Millas. */
public final class NotificationIcons {
    public static final int small = R.drawable.notification_small;
}
