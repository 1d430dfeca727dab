/*
 * Lets the user reorder book groups by dragging them up or down, and turns a drop of one row onto
 * another into a grouping action. onMove runs many times during one drag: it records where the
 * drag started, remembers the last group-to-group swap, and dims a row that the dragged row
 * overlaps without passing its midpoint. clearView runs when the drag ends. It applies the
 * remembered reorder to the activity's item list and folder sequences, then chooses among creating
 * a group, adding a book to a group, and merging two groups. The four fields hold the state of one
 * drag, and clearView resets them for the next.
 */
package com.example.txtreader;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.example.txtreader.data.BookDao;
import com.example.txtreader.data.ClipboardUtil;
import com.example.txtreader.data.FolderDao;
import com.example.txtreader.model.BookGroup;
import com.example.txtreader.model.TxtInfo;

import java.util.ArrayList;
import java.util.List;

class DragCallback extends ItemTouchHelper.Callback
{
  /**
   * Row currently dimmed as the drop target; when it is non-null at the end of a drag, clearView
   * treats the drop as a grouping action.
   */
  RecyclerView.ViewHolder mergeTarget;
  final MainActivity activity;
  /**
   * Adapter position where the current drag began, or -1 when no drag is recorded; onMove sets it
   * only on its first call of a drag.
   */
  int startPosition = -1;
  /**
   * Last position a group was swapped to in this drag; -1 means no swap happened, so clearView
   * leaves the list order alone.
   */
  int targetPosition = -1;
  /**
   * Decided lazily on the first onMove of a drag and kept until clearView resets it; only the
   * value 0 lets onMove swap two groups.
   */
  int dragDirection = -1; // 0 允许分组间换位，1 存在展开的分组

  DragCallback(MainActivity activity)
  {
    this.activity = activity;
  }

  /**
   * Drags start only through ItemTouchHelper.startDrag, which the activity's item long-click
   * listener calls.
   */
  @Override public boolean isLongPressDragEnabled ()
  {
    return false;
  }

  @Override public int getMovementFlags (RecyclerView recyclerView, RecyclerView.ViewHolder
      viewHolder)
  {
    // Swipe flags are 0, so swiping is disabled.
    return makeMovementFlags (ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0); //允许上下拖拽
  }

  @Override public void clearView (RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder)
  {
    // Lets ItemTouchHelper reset the dragged view before the list is edited.
    super.clearView (recyclerView, viewHolder);
    // onMove only notifies the adapter, so the list is still in its old order here. The one
    // recorded move is applied now: start 3 and target 1 removes index 3 and reinserts it at 1,
    // shifting the old rows 1 and 2 down by one. The casts hold because onMove records a target
    // only when both rows are groups.
    if (targetPosition != -1 && targetPosition != startPosition)
    {
      Object start = activity.items.get(startPosition);
      Object target = activity.items.get(targetPosition);
      activity.items.remove(startPosition);
      activity.items.add(targetPosition, start);
      // Only the dragged group and the final target are passed, not the groups it passed on the
      // way.
      FolderDao.swapFolderSequences((BookGroup) start, (BookGroup) target, activity.resolver);
    }
    // Cleared before the merge handling so that the next drag recomputes its direction and start.
    startPosition = -1;
    targetPosition = -1;
    dragDirection = -1;
    // A target remains when the drag ended while overlapping a row without crossing its midpoint.
    if (mergeTarget != null)
    {
      mergeTarget.itemView.setAlpha (1f);
      // Both objects are looked up by their current layout positions. Two ungrouped books lead to
      // a new group. An ungrouped book and a group, in either order, lead to adding the book. Two
      // groups merge, with the dragged group as the source. Books that are already grouped, in any
      // combination, lead to nothing.
      Object firstObj = activity.items.get(viewHolder.getLayoutPosition());
      Object secondObj = activity.items.get(mergeTarget.getLayoutPosition());
      // Cleared before any dialog opens, so a drag started while the dialog is up begins with no
      // target.
      mergeTarget = null;
      if (firstObj instanceof TxtInfo && ClipboardUtil.isEmpty(((TxtInfo) firstObj).getBookFolderId()))
      {
        if (secondObj instanceof TxtInfo && ClipboardUtil.isEmpty(((TxtInfo) secondObj).getBookFolderId()))
        { //新建组
          showCreateGroupDialog((TxtInfo) firstObj, (TxtInfo) secondObj);
        }else if (secondObj instanceof BookGroup)
        {
          confirmAddToGroup((TxtInfo) firstObj, (BookGroup) secondObj);
        }
      }else if (firstObj instanceof BookGroup)
      {
        if (secondObj instanceof TxtInfo && ClipboardUtil.isEmpty(((TxtInfo) secondObj).getBookFolderId()))
        {
          confirmAddToGroup((TxtInfo) secondObj, (BookGroup) firstObj);
        }else if (secondObj instanceof BookGroup)
        {
          // The dragged group is the one deleted; the target group receives its books.
          confirmMerge((BookGroup) firstObj, (BookGroup) secondObj);
        }
      }
    }
  }

  @Override public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder
      viewHolder1, RecyclerView.ViewHolder viewHolder2)
  {
    // When the top row is a book, 0 is chosen without scanning the list.
    if (dragDirection == -1)
    {
      if (activity.items.get(0) instanceof TxtInfo)
      {
        dragDirection = 0;
      } else
      { // 先遇到展开的分组为1，先遇到非分组书籍为0
        // Scans from the top: the first expanded group gives 1, and the first ungrouped book gives
        // 0. Neither also gives 0.
        dragDirection = 0;
        for (Object obj : activity.items)
        {
          if (obj instanceof BookGroup && ((BookGroup) obj).isExpanded())
          {
            dragDirection = 1;
            break;
          } else if (obj instanceof TxtInfo && TextUtils
              .isEmpty(((TxtInfo) obj).getBookFolderId()))
          {
            dragDirection = 0;
            break;
          }
        }
      }
    }
    // getPosition reflects the adapter position at this callback, so fromPosition follows the row
    // as notifyItemMoved shifts it.
    int fromPosition = viewHolder1.getPosition();//当初拖动的起始项
    // Only the first move of a drag records the start.
    if (startPosition == -1)
    {
      startPosition = fromPosition;
    }
    int toPosition = viewHolder2.getPosition();//拖动到了哪一项
    boolean swap = false;
    // Any previous target is undimmed first; the last branch dims it again if it is still the
    // target.
    if (mergeTarget != null)
    {
      mergeTarget.itemView.setAlpha(1f);
    }
    Log.e("DragMove", fromPosition + " " + toPosition);
    // Swapping needs the dragged view to pass the target's midpoint. Example: a target at Y 200
    // and 100 high; dragging down needs the dragged Y above 250, and dragging up (target below)
    // needs it under 150.
    if ((fromPosition < toPosition && viewHolder1.itemView.getY() >
        viewHolder2.itemView.getY() + viewHolder2.itemView.getHeight()/2)
        || ((fromPosition > toPosition && viewHolder1.itemView.getY() <
        viewHolder2.itemView.getY() - viewHolder2.itemView.getHeight()/2)))
    { //已越过目标项的一半，两个分组之间换位
      mergeTarget = null;
      // Only a group passing a group swaps, and only when dragDirection is 0; any other row
      // passing just clears the merge target.
      if (
          activity.items.get(fromPosition) instanceof BookGroup
              && activity.items.get(toPosition) instanceof BookGroup
          && dragDirection == 0)
      {
        swap = true;
      }
    }else if (Math.abs(toPosition - fromPosition) == 1 && Math.abs(viewHolder2.itemView.getY() -
        viewHolder1.itemView.getY()) <= ((RecyclerView.LayoutParams)viewHolder1.itemView.getLayoutParams()).bottomMargin)
    {
      mergeTarget = null;
    }else
    { //拖到目标项上方，标记为合并目标
      viewHolder2.itemView.setAlpha(0.5f);
      mergeTarget = viewHolder2;
    }
    if (swap)
    {
      // The adapter is notified here, but the list itself is rearranged once, in clearView, using
      // startPosition and targetPosition.
      this.activity.adapter.notifyItemMoved(fromPosition, toPosition);
      targetPosition = toPosition;
    }
    // Returning true reports the move as handled even when no swap was made.
    return true;
  }

  @Override public void onSwiped (RecyclerView.ViewHolder viewHolder, int swipeDir)
  { // not support swipe
  }

  /**
   * On confirmation the source group is deleted and its books are moved to the target in storage.
   * The target's count gains the source count, and its cached books are set to null so that the
   * next expand reloads them in the adapter.
   */
  private void confirmMerge (final BookGroup item,
      final BookGroup relatedItem)
  {
    new AlertDialog.Builder(activity.context,
        activity.nightMode ?
            android.R.style.Theme_Holo_Dialog_NoActionBar :
            android.R.style.Theme_Holo_Light_Dialog_NoActionBar)
        .setMessage(R.string.a7)
        .setPositiveButton(R.string.ee, new DialogInterface.OnClickListener()
        {
          public void onClick(DialogInterface dialog,
              int which)
          {
            //删除源分组,同时源分组内书的place都更改为目标分组
            FolderDao.deleteFolder(item, activity.resolver);
            BookDao.updateBookPlace3Batch(activity.resolver, item.getId(),
                relatedItem.getId());
            relatedItem.setCount(
                relatedItem.getCount() + item.getCount());
            relatedItem.setBooks(null);
            activity.items.remove(item);
            activity.adapter.notifyDataSetChanged();
          }
        }).setNegativeButton(R.string.c9, null).create().show();
  }

  /**
   * The folder id is set before saving. If the save fails, it is reset to null so that the
   * in-memory book stays ungrouped, matching storage.
   */
  private void confirmAddToGroup (final TxtInfo item,
      final BookGroup relatedItem)
  {
    new AlertDialog.Builder(activity.context, activity
        .nightMode ?
        android.R.style.Theme_Holo_Dialog_NoActionBar :
        android.R.style.Theme_Holo_Light_Dialog_NoActionBar)
        .setMessage(R.string.a6)
        .setPositiveButton(R.string.ee, new DialogInterface.OnClickListener()
        {
          public void onClick(DialogInterface dialog,
              int which)
          {
            item.setBookFolderId ("" + relatedItem.getId());
            //更新数据库
            if (BookDao.updateBookPlace3 (activity.context,
                item))
            {
              //更新列表
              activity.items.remove (item);
              // When the group's books were never loaded, the adapter fetches them on expand, so
              // appending is skipped; the count still increases.
              if (relatedItem.getBooks() != null)
              {
                relatedItem.getBooks().add (item);
              }
              relatedItem.increaseCount();
              activity.adapter.notifyDataSetChanged();
              Toast.makeText (activity.context,
                  R.string.c6,
                  Toast.LENGTH_SHORT).show();
            }else
            {
              item.setBookFolderId (null);
              Toast.makeText (activity.context,
                  R.string.c5,
                  Toast.LENGTH_SHORT).show();
            }
          }
        }).setNegativeButton(R.string.c9, null).create().show();
  }

  /**
   *
   * @param item1 要添加到组的item1
   * @param item2 要添加到组的item2
   */
  private void showCreateGroupDialog (final TxtInfo item1,
      final TxtInfo item2)
  {
    // Shows a name dialog whose confirm button creates a group holding both books. An empty name
    // shows a toast and keeps the dialog open. Once a name is given, the dialog closes whether the
    // work succeeded or threw, and a thrown exception shows the failure toast.
    LayoutInflater dLayoutInflater = LayoutInflater.
        from (activity.context);
    final View dialogView = dLayoutInflater.inflate(
        R.layout.ap, null);
    final EditText input = (EditText) dialogView.findViewById (R.id.f0);
    AlertDialog.Builder renameDialogBuilder = new AlertDialog.Builder(
        activity.context);
    renameDialogBuilder.setView (dialogView);
    final AlertDialog dialog = renameDialogBuilder.create();
    dialog.show();
    View.OnClickListener listener = new View
        .OnClickListener()
    {
      @Override public void onClick (View v)
      {
        String newTitle = input.getText().toString();
        if (ClipboardUtil.isEmpty (newTitle))
        {
          Toast.makeText(activity.context, R
                  .string.ch,
              Toast.LENGTH_LONG).show();
        }else
        {
          //执行操作
          try
          {
            BookGroup newTag = new BookGroup();
            newTag.setName(newTitle);
            // Starts at 2 because exactly two books go into the new group.
            newTag.setCount (2);
            //插入新标签
            int place = FolderDao.insertFolder (newTag,
                activity.resolver);
            // The value returned by insertFolder serves both as the group id and as its sequence,
            // and becomes both books' folder id.
            newTag.setId(place);
            newTag.setSequence(place);
            //更新书籍所属分组
            item1.setBookFolderId ("" + place);
            item2.setBookFolderId ("" + place);
            //更新数据库
            BookDao.updateBookPlace3 (activity.context, item1);
            BookDao.updateBookPlace3 (activity.context, item2);

            //更新列表
            activity.items.remove (item1);
            activity.items.remove (item2);
            List<TxtInfo> list = new ArrayList<>();
            list.add (item1);
            list.add (item2);
            newTag.setBooks(list);
            // The new group goes to index 0, above the existing groups, after both books leave the
            // top-level list.
            activity.items.add (0, newTag);
            activity.adapter.notifyDataSetChanged();
            Toast.makeText(activity.context, R.string
                .b2,
                Toast.LENGTH_LONG).show();
          } catch (Exception e)
          {
            Toast.makeText(activity.context, R.string
                .b1,
                Toast.LENGTH_LONG).show();
            e.printStackTrace();
          }
          dialog.dismiss(); //关闭弹窗
        }
      }
    };

    // One button of the inflated layout runs the create listener; the other only dismisses.
    dialogView.findViewById (R.id.ev)
        .setOnClickListener(listener);
    dialogView.findViewById (R.id.f1)
        .setOnClickListener(new View
            .OnClickListener ()
        {
          @Override public void onClick (View v)
          {
            dialog.dismiss();
          }
        });
  }
}
