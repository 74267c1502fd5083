package app.media;

import com.brivanix.kuaibao.gp.R;

/**
 * The ways to pick a picture: take a photo, or choose one from the album. ImagePickListener
 * compares the chosen item with these elements by reference.
 */
public class PickOptions {
    public static final Integer[] options = {R.string.take_photo, R.string.pick_from_album};
}
