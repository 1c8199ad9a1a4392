/*
 * Shows LibVLC audio and subtitle track pickers as Android dialogs. The entry menu appears when
 * the player reports at least one audio or subtitle track, lists both choices, and each choice
 * opens the matching picker. Each picker preselects the player's current track, applies the chosen
 * id with setAudioTrack or setSpuTrack, confirms with a toast and closes. Every method returns
 * early for a null or finishing activity or a null player, and prints and swallows errors, in
 * which case no dialog appears.
 */
package com.dorvera.tv.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.videolan.libvlc.MediaPlayer;

/**
 * Helper para menú de pistas de audio y subtítulos (LibVLC).
 */
public final class PlayerMediaTracksHelper {

    private PlayerMediaTracksHelper() {}

    /**
     * Muestra menú con opciones Audio/Subtítulos usando LibVLC.
     */
    public static void showAudioAndSubtitlesMenu(
            final Activity activity,
            final MediaPlayer mediaPlayer
    ) {
        if (activity == null || activity.isFinishing() || mediaPlayer == null) return;

        try {
            MediaPlayer.TrackDescription[] audioTracks = mediaPlayer.getAudioTracks();
            MediaPlayer.TrackDescription[] spuTracks = mediaPlayer.getSpuTracks();

            boolean hasAudio = audioTracks != null && audioTracks.length > 0;
            boolean hasSub = spuTracks != null && spuTracks.length > 0;

            // Null and zero-length arrays both count as having no tracks.
            if (!hasAudio && !hasSub) {
                Toast.makeText(activity, "No hay pistas de audio ni subtítulos disponibles", Toast.LENGTH_SHORT).show();
                return;
            }

            // Construir items del menú
            List<String> menuItems = new ArrayList<>();
            menuItems.add("🔊 Pistas de Audio");
            // The subtitle entry is listed even when only audio exists; in that case it opens a
            // dialog with just the off option.
            menuItems.add("💬 Subtítulos");

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("Audio y Subtítulos");
            builder.setItems(menuItems.toArray(new String[0]), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == 0) {
                        // Audio
                        showAudioTracksDialog(activity, mediaPlayer);
                    } else if (which == 1) {
                        // Subtítulos
                        showSubtitleTracksDialog(activity, mediaPlayer);
                    }
                }
            });
            builder.setNegativeButton("Cerrar", null);
            builder.show();

        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Diálogo solo para pistas de audio
     */
    public static void showAudioTracksDialog(final Activity activity, final MediaPlayer mediaPlayer) {
        if (activity == null || activity.isFinishing() || mediaPlayer == null) return;

        try {
            MediaPlayer.TrackDescription[] tracks = mediaPlayer.getAudioTracks();
            if (tracks == null || tracks.length == 0) {
                Toast.makeText(activity, "Sin pistas de audio adicionales", Toast.LENGTH_SHORT).show();
                return;
            }

            // selectedIndex stays 0 when no track id equals the current one, so the first entry is
            // preselected.
            int currentTrack = mediaPlayer.getAudioTrack();
            String[] items = new String[tracks.length];
            int selectedIndex = 0;

            for (int i = 0; i < tracks.length; i++) {
                // Unnamed tracks are labeled by position; for example, index 2 becomes Pista 3.
                String name = tracks[i].name != null && !tracks[i].name.isEmpty()
                        ? tracks[i].name
                        : ("Pista " + (i + 1));
                items[i] = name;
                if (tracks[i].id == currentTrack) {
                    selectedIndex = i;
                }
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("Seleccionar Audio");
            builder.setSingleChoiceItems(items, selectedIndex, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        // which indexes tracks directly because items was built from it one to
                        // one; if setAudioTrack fails, the toast is skipped but the dialog still
                        // closes.
                        mediaPlayer.setAudioTrack(tracks[which].id);
                        Toast.makeText(activity, "Audio: " + tracks[which].name, Toast.LENGTH_SHORT).show();
                    } catch (Throwable t) {
                        // ignorar error silenciosamente
                    }
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton("Cancelar", null);
            builder.show();

        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Diálogo solo para pistas de subtítulos
     */
    public static void showSubtitleTracksDialog(final Activity activity, final MediaPlayer mediaPlayer) {
        if (activity == null || activity.isFinishing() || mediaPlayer == null) return;

        try {
            MediaPlayer.TrackDescription[] tracks = mediaPlayer.getSpuTracks();
            int currentTrack = mediaPlayer.getSpuTrack();

            // Opción para desactivar subtítulos
            List<String> items = new ArrayList<>();
            // items and ids are parallel lists: choosing dialog entry n applies ids.get(n), and
            // index 0 is fixed to -1, the id this code uses to turn subtitles off.
            List<Integer> ids = new ArrayList<>();
            items.add("Desactivados");
            ids.add(-1);

            int selectedIndex = 0;
            if (tracks != null) {
                for (int i = 0; i < tracks.length; i++) {
                    // Saltar la opción "deshabilitado" de LibVLC (id = -1)
                    if (tracks[i].id == -1) {
                        continue;
                    }
                    // Fallback labels use the index in the original array, so when the off entry
                    // sits at index 0, the first real track is labeled Subtítulo 2.
                    String name = tracks[i].name != null && !tracks[i].name.isEmpty()
                            ? tracks[i].name
                            : ("Subtítulo " + (i + 1));
                    items.add(name);
                    ids.add(tracks[i].id);
                    // Marcar la pista actual seleccionada
                    if (tracks[i].id == currentTrack) {
                        selectedIndex = items.size() - 1;
                    }
                }
            }

            // Si está desactivado, seleccionar "Desactivados"
            if (currentTrack == -1) {
                selectedIndex = 0;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("Seleccionar Subtítulos");
            builder.setSingleChoiceItems(items.toArray(new CharSequence[0]), selectedIndex, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        int trackId = ids.get(which);
                        // A failure here is ignored and no toast is shown, but the dialog still
                        // closes.
                        mediaPlayer.setSpuTrack(trackId);

                        if (trackId == -1) {
                            Toast.makeText(activity, "Subtítulos desactivados", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(activity, "Subtítulo activado", Toast.LENGTH_SHORT).show();
                        }
                    } catch (Throwable t) {
                        // ignorar error silenciosamente
                    }
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton("Cancelar", null);
            builder.show();

        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
