/*
 * Builds a read-only two-column table of names and values from a Table or a Tablizable's toTable,
 * either every entry or only those under one key, shows it with an OK button in the control's own
 * window, and on OK replies with the table shown. The first constructor passes a null key to the
 * second, which does all the work.
 */
package nxm.sys.libg;

import java.awt.BorderLayout;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import nxm.sys.inc.MessageHandler;
import nxm.sys.inc.Tablizable;
import nxm.sys.lib.Table;

/**
 * Shows the properties of an object (its {@link Tablizable#toTable()}), or one of them, as rows
 * of names and values. OK replies with a message named after the query (in upper case) whose
 * data is the table shown.
 */
public class GQuery extends GWidget {
  /**
   * Shows all the properties of an object.
   * @param parent the owner, an MWindow or null
   * @param name the name of the query, its title and the name of its reply
   * @param obj the object, Tablizable (or a Table)
   * @param flags not used
   * @param mh the handler of the reply
   */
  public GQuery(Object parent, String name, Object obj, int flags, MessageHandler mh) {
    this(parent, name, obj, null, flags, mh);
  }

  /**
   * Shows one property of an object; a property that is a table is shown row by row.
   * @param parent the owner, an MWindow or null
   * @param name the name of the query, its title and the name of its reply
   * @param obj the object, Tablizable (or a Table)
   * @param key the name of the property (any case), or null for all
   * @param flags not used
   * @param mh the handler of the reply
   */
  public GQuery(Object parent, String name, Object obj, String key, int flags, MessageHandler mh) {
    super(parent, name, flags, mh);
    // Anything that is neither a Table nor Tablizable leaves all null, so an empty table is shown
    // and replied.
    Table all = (obj instanceof Table) ? (Table)obj : (obj instanceof Tablizable) ? ((Tablizable)obj).toTable() : null;
    Table shown = new Table();
    if (all != null && key == null) shown = all;
    else if (all != null) {
      // Keys are compared ignoring case; when several match, each is taken in turn, a table value
      // replacing what was gathered and any other value being added to it.
      for (Map.Entry<String,Object> e : all.entrySet()) {
        if (!e.getKey().equalsIgnoreCase(key)) continue;
        if (e.getValue() instanceof Table) shown = (Table)e.getValue();
        else shown.put(e.getKey(), e.getValue());
      }
    }
    DefaultTableModel model = new DefaultTableModel(new Object[] {"Name", "Value"}, 0) {
      private static final long serialVersionUID = 1L;

      @Override
      public boolean isCellEditable(int row, int col) {
        // Cells cannot be edited, so the reply carries the table as it was shown.
        return false;
      }
    };
    for (Map.Entry<String,Object> e : shown.entrySet()) model.addRow(new Object[] {e.getKey(), e.getValue()});
    // An effectively final copy for the lambda, since shown is assigned more than once.
    Table result = shown;
    JButton ok = new JButton("OK");
    ok.addActionListener(e -> reply(result, 0));
    JPanel p = new JPanel(new BorderLayout());
    JScrollPane sp = new JScrollPane(new JTable(model));
    // The height grows 18 pixels a row from 40 and stops at 400: 5 rows give 130, and 20 rows
    // already reach 400.
    sp.setPreferredSize(new java.awt.Dimension(360, Math.min(400, 40 + 18 * model.getRowCount())));
    p.add(sp, BorderLayout.CENTER);
    p.add(ok, BorderLayout.SOUTH);
    show(p);
  }
}
