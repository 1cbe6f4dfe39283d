// Stand-in for the kd.bos host: a mobile card entry (an entry shown as cards).
package kd.bos.form.cardentry;

import kd.bos.form.control.EntryGrid;

public class CardEntry extends EntryGrid {
}
