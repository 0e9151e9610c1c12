package de.melverel.xtransfer;

import java.util.ArrayList;
import java.util.List;

/** State that outlives one restore: the MMS already restored, by "m_id-date". */
public class SharedState {
    public static List<String> processedKeys = new ArrayList<String>();
}
