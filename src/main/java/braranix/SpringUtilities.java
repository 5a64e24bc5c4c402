/*
 * Lays out the children of a SpringLayout container as a grid whose columns take the width of
 * their widest cell and whose rows take the height of their tallest cell. makeCompactGrid finds
 * each cell through getConstraints, which maps row r, column c to child r*cols+c, so the children
 * must be added row by row and there must be at least rows*cols of them. Both passes carry a
 * running x or y spring, and their final sums become the container's east and south edges.
 */
package braranix;

import java.awt.Component;
import java.awt.Container;

import javax.swing.Spring;
import javax.swing.SpringLayout;

public class SpringUtilities
{
  /**
   * Lays the components of a SpringLayout container out as a grid of rows and columns: each column
   * as wide as its widest cell, each row as tall as its tallest cell, with the given start and
   * padding.
   */
  public static void makeCompactGrid(Container parent, int rows, int cols, int initialX, int initialY, int xPad, int yPad)
  {
    // Throws ClassCastException unless the parent already uses a SpringLayout.
    SpringLayout layout = (SpringLayout) parent.getLayout();

    Spring x = Spring.constant(initialX);
    for (int c = 0; c < cols; c++)
    {
      Spring width = Spring.constant(0);
      for (int r = 0; r < rows; r++)
      {
        // The width is the max of every cell in the column; for cells 40 and 65 wide the whole
        // column becomes 65.
        width = Spring.max(width, getConstraints(parent, r, c, cols).getWidth());
      }
      for (int r = 0; r < rows; r++)
      {
        SpringLayout.Constraints constraints = getConstraints(parent, r, c, cols);
        constraints.setX(x);
        constraints.setWidth(width);
      }
      // Moves x past this column plus xPad, so after the last column x also holds one trailing
      // xPad.
      x = Spring.sum(x, Spring.sum(width, Spring.constant(xPad)));
    }

    Spring y = Spring.constant(initialY);
    for (int r = 0; r < rows; r++)
    {
      Spring height = Spring.constant(0);
      for (int c = 0; c < cols; c++)
      {
        height = Spring.max(height, getConstraints(parent, r, c, cols).getHeight());
      }
      for (int c = 0; c < cols; c++)
      {
        SpringLayout.Constraints constraints = getConstraints(parent, r, c, cols);
        constraints.setY(y);
        constraints.setHeight(height);
      }
      y = Spring.sum(y, Spring.sum(height, Spring.constant(yPad)));
    }

    SpringLayout.Constraints parentConstraints = layout.getConstraints(parent);
    parentConstraints.setConstraint(SpringLayout.SOUTH, y);
    // Pinning EAST and SOUTH to the final sums makes the container's size cover the grid plus the
    // trailing padding.
    parentConstraints.setConstraint(SpringLayout.EAST, x);
  }

  private static SpringLayout.Constraints getConstraints(Container parent, int row, int col, int cols)
  {
    SpringLayout layout = (SpringLayout) parent.getLayout();
    // Row-major index: with 3 columns, row 1 column 2 is child 5; too few children throws here.
    Component c = parent.getComponent(row * cols + col);
    return layout.getConstraints(c);
  }
}
