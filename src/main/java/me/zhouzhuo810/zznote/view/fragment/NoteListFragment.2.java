package me.zhouzhuo810.zznote.view.fragment;

import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import io.realm.Realm;
import java.util.ArrayList;
import java.util.List;
import me.zhouzhuo810.magpiex.ui.adapter.RvBaseAdapter.OnItemClickListener;
import me.zhouzhuo810.magpiex.utils.ResourceUtils;
import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.common.bean.ChooseSortStyle;
import me.zhouzhuo810.zznote.common.bean.NoteSortBean;
import me.zhouzhuo810.zznote.entity.Note;
import me.zhouzhuo810.zznote.entity.NoteTextStyle;
import me.zhouzhuo810.zznote.event.StaggerLinesChangeEvent;
import me.zhouzhuo810.zznote.event.TimeLinesChangeEvent;
import me.zhouzhuo810.zznote.utils.DialogUtils;
import me.zhouzhuo810.zznote.utils.ToastHelper;
import me.zhouzhuo810.zznote.utils.NoteDirUtils;
import me.zhouzhuo810.zznote.utils.PrefsUtils;
import me.zhouzhuo810.zznote.utils.ClipboardUtils;
import me.zhouzhuo810.zznote.utils.DateTimeUtils;
import me.zhouzhuo810.zznote.utils.NoteDbUtils;
import me.zhouzhuo810.zznote.view.adapter.ChooseSortStyleRvAdapter;
import me.zhouzhuo810.zznote.view.adapter.RvBaseAdapter;
import me.zhouzhuo810.zznote.widget.layoutmanager.FixLinearLayoutManager;
import me.zhouzhuo810.zznote.widget.theme.CustomFontTextView;

import org.greenrobot.eventbus.EventBus;
import org.litepal.LitePal;

public class NoteListFragment extends BaseFragment {

    /***
     * 当前目录名称
     */
    TextView tvDirName;

    /***
     * 列表Rv适配器
     */
    RvBaseAdapter<NoteSortBean> noteRvAdapter;

    /***
     * 当前的目录id
     */
    long dirId = 123L;


    /***
     * 列表时间格式
     */
    private void chooseListTimeFormat() {
        // Only one view dialog is shown at a time; a second tap while one is open does nothing.
        if (DialogUtils.isViewDialogShowing()) {
            return;
        }
        int timeFormat = PrefsUtils.getIntOrDefault("sp_key_of_note_time_format", 0);

        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_view_choose_note_sort, null);
        ResourceUtils.scaleView(dialogView);

        TextView tvTitle = dialogView.findViewById(com.qmuiteam.qmui.R.id.tv_title);
        tvTitle.setText(getString(R.string.choose_note_list_time_format));
        RecyclerView rv = dialogView.findViewById(R.id.recycler_view);
        TextView tvReset = dialogView.findViewById(R.id.tv_reset);
        TextView tvOk = dialogView.findViewById(R.id.tv_ok);

        tvReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogUtils.dismissViewDialog();
            }
        });

        rv.setLayoutManager(new FixLinearLayoutManager(getContext()));

        List<ChooseSortStyle> list = new ArrayList<>();
        String[] names = ResourceUtils.getStringArray(R.array.time_format);
        for (int i = 0; i < names.length; i++) {
            // The position in the time_format array is used as the stored format id, so reordering
            // that array changes the meaning of values already saved.
            ChooseSortStyle sortStyle = new ChooseSortStyle(i, names[i], timeFormat == i);
            list.add(sortStyle);
        }

        ChooseSortStyleRvAdapter adapter = new ChooseSortStyleRvAdapter(getContext(), list);
        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Only the tapped row stays marked; the saved value does not change until OK is
                // pressed.
                if (adapter.getData() != null && position >= 0) {
                    for (ChooseSortStyle info : adapter.getData()) {
                        info.setChoosed(false);
                    }
                    adapter.getData().get(position).setChoosed(true);
                    adapter.notifyDataSetChanged();
                }
            }
        });
        rv.setAdapter(adapter);

        tvOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed first, and the choice is read afterwards from the
                // adapter, which still holds the rows and their state.
                DialogUtils.dismissViewDialog();
                ChooseSortStyle selected = adapter.getChoosedStyle();
                if (selected != null) {
                    // If nothing is chosen, the previous format is kept, but the list is still
                    // refreshed.
                    PrefsUtils.putInt2("sp_key_of_note_time_format", selected.getId());
                }
                //刷新
                if (noteRvAdapter != null) {
                    noteRvAdapter.refreshTimeFormat();
                }
                getNotes();
            }
        });

        // The dialog is shown only while the host activity is visible, to avoid attaching a window
        // to a backgrounded activity.
        if (getZzBaseAct().isActVisible()) {
            DialogUtils.showViewDialog(getContext(), dialogView, true, null);
        }
    }


    /***
     * 列表时间样式
     */
    private void chooseListTimeType() {
        if (DialogUtils.isViewDialogShowing()) {
            return;
        }
        int timeStyle = PrefsUtils.getIntOrDefault("sp_key_of_note_time_style", 0);

        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_view_choose_note_sort, null);
        ResourceUtils.scaleView(dialogView);

        RecyclerView rv = dialogView.findViewById(R.id.recycler_view);
        TextView tvReset = dialogView.findViewById(R.id.tv_reset);
        TextView tvOk = dialogView.findViewById(R.id.tv_ok);

        tvReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogUtils.dismissViewDialog();
            }
        });

        rv.setLayoutManager(new FixLinearLayoutManager(getContext()));

        List<ChooseSortStyle> list = new ArrayList<>();
        // Id 0 is the split-line style and id 1 the graph style; these ids are what gets stored
        // under the time style key.
        list.add(new ChooseSortStyle(0, getString(R.string.split_line_style), timeStyle == 0));
        list.add(new ChooseSortStyle(1, getString(R.string.graph), timeStyle == 1));

        ChooseSortStyleRvAdapter adapter = new ChooseSortStyleRvAdapter(getContext(), list);
        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                if (adapter.getData() != null && position >= 0) {
                    for (ChooseSortStyle info : adapter.getData()) {
                        info.setChoosed(false);
                    }
                    adapter.getData().get(position).setChoosed(true);
                    adapter.notifyDataSetChanged();
                    // In this dialog a tap also reloads the list straight away, although the style
                    // itself is only saved when OK is pressed.
                    getNotes();
                }
            }
        });
        rv.setAdapter(adapter);

        tvOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChooseSortStyle selected = adapter.getChoosedStyle();
                if (selected != null) {
                    PrefsUtils.putInt2("sp_key_of_note_time_style", selected.getId());
                }
                DialogUtils.dismissViewDialog();
                getNotes();
            }
        });

        if (getZzBaseAct().isActVisible()) {
            DialogUtils.showViewDialog(getContext(), dialogView, true, null);
        }
    }

    /***
     * 排序方式
     */
    private void chooseSortStyle(boolean isAll) {
        if (DialogUtils.isViewDialogShowing()) {
            return;
        }
        int sortStyle = PrefsUtils.getIntOrDefault("sp_key_of_note_sort_style", 1);
        // A directory's own sort style, if one exists, overrides the global preference, which is
        // passed in as the fallback value.
        if (!isAll) {
            sortStyle = NoteDbUtils.getSortStyle(getRealm(), dirId, sortStyle);
        }
        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_choose_sort_style, null);
        ResourceUtils.scaleView(dialogView);
        TextView tvTitle = dialogView.findViewById(com.qmuiteam.qmui.R.id.tv_title);
        if (!isAll) {
            tvTitle.setText("「" + tvDirName.getText().toString() + "」列表排序方式");
        }
        RadioGroup rgContent = dialogView.findViewById(R.id.rg_group_content);
        RadioGroup rgDirection = dialogView.findViewById(R.id.rg_group_sort_direction);
        RadioGroup rgStyle = dialogView.findViewById(R.id.rg_group_style);
        CustomFontTextView tvReset = dialogView.findViewById(R.id.tv_reset);
        CustomFontTextView tvOk = dialogView.findViewById(R.id.tv_ok);
        // Split a stored sort style id from 0 to 15 into one checked button in each of the three
        // groups; an id outside that range leaves the groups at their layout defaults.
        switch (sortStyle) {
            case 0:
                rgContent.check(2131297824);
                rgDirection.check(2131297811);
                rgStyle.check(2131297812);
                break;
            case 1:
                rgContent.check(2131297810);
                rgDirection.check(2131297811);
                rgStyle.check(2131297812);
                break;
            case 2:
                rgContent.check(2131297814);
                rgDirection.check(2131297807);
                rgStyle.check(2131297812);
                break;
            case 3:
                rgContent.check(2131297824);
                rgDirection.check(2131297807);
                rgStyle.check(2131297812);
                break;
            case 4:
                rgContent.check(2131297810);
                rgDirection.check(2131297807);
                rgStyle.check(2131297812);
                break;
            case 5:
                rgContent.check(2131297810);
                rgDirection.check(2131297811);
                rgStyle.check(2131297820);
                break;
            case 6:
                rgContent.check(2131297810);
                rgDirection.check(2131297807);
                rgStyle.check(2131297820);
                break;
            case 7:
                rgContent.check(2131297824);
                rgDirection.check(2131297811);
                rgStyle.check(2131297820);
                break;
            case 8:
                rgContent.check(2131297824);
                rgDirection.check(2131297807);
                rgStyle.check(2131297820);
                break;
            case 9:
                rgContent.check(2131297814);
                rgDirection.check(2131297807);
                rgStyle.check(2131297820);
                break;
            case 10:
                rgContent.check(2131297814);
                rgDirection.check(2131297811);
                rgStyle.check(2131297820);
                break;
            case 11:
                rgContent.check(2131297814);
                rgDirection.check(2131297811);
                rgStyle.check(2131297812);
                break;
            case 12:
                rgContent.check(2131297816);
                rgDirection.check(2131297807);
                rgStyle.check(2131297812);
                break;
            case 13:
                rgContent.check(2131297816);
                rgDirection.check(2131297811);
                rgStyle.check(2131297812);
                break;
            case 14:
                rgContent.check(2131297816);
                rgDirection.check(2131297807);
                rgStyle.check(2131297820);
                break;
            case 15:
                rgContent.check(2131297816);
                rgDirection.check(2131297811);
                rgStyle.check(2131297820);
                break;
            default:
                break;
        }
        tvReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogUtils.dismissViewDialog();
            }
        });
        tvOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogUtils.dismissViewDialog();
                //选择排序方式
                int selectedContent = rgContent.getCheckedRadioButtonId();
                int selectedSortDirection = rgDirection.getCheckedRadioButtonId();
                int selectedStyle = rgStyle.getCheckedRadioButtonId();
                int selectId;
                //由排序内容、方向和样式组合出排序方式
                selectId = 1;
                // This decision tree must stay the exact inverse of the switch above: each of the
                // sixteen content, direction and style combinations maps to one id from 0 to 15,
                // so changing an id in one place and not the other reopens the dialog with the
                // wrong buttons checked.
                if (selectedContent == 2131297810) {
                    if (selectedSortDirection == 2131297807) {
                        if (selectedStyle == 2131297812) {
                            selectId = 4;
                        } else {
                            selectId = 6;
                        }
                    } else if (selectedStyle != 2131297812) {
                        selectId = 5;
                    }
                } else if (selectedContent == 2131297824) {
                    if (selectedSortDirection == 2131297807) {
                        if (selectedStyle == 2131297812) {
                            selectId = 3;
                        } else {
                            selectId = 8;
                        }
                    } else if (selectedStyle == 2131297812) {
                        selectId = 0;
                    } else {
                        selectId = 7;
                    }
                } else if (selectedContent == 2131297814) {
                    if (selectedSortDirection == 2131297807) {
                        if (selectedStyle == 2131297812) {
                            selectId = 2;
                        } else {
                            selectId = 9;
                        }
                    } else if (selectedStyle == 2131297812) {
                        selectId = 11;
                    } else {
                        selectId = 10;
                    }
                } else if (selectedContent == 2131297816) {
                    if (selectedSortDirection == 2131297807) {
                        if (selectedStyle == 2131297812) {
                            selectId = 12;
                        } else {
                            selectId = 14;
                        }
                    } else if (selectedStyle == 2131297812) {
                        selectId = 13;
                    } else {
                        selectId = 15;
                    }
                }
                // The "all notes" dialog writes the global preference, while a per-directory
                // dialog writes the style to that directory's record, so the two never overwrite
                // each other.
                if (isAll) {
                    PrefsUtils.putInt2("sp_key_of_note_sort_style", selectId);
                } else {
                    NoteDbUtils.setDirSortStyle(getRealm(), dirId, String.valueOf(selectId));
                }
                // The list adapter is updated before the fields are refreshed and the notes
                // reloaded, so the reloaded rows are laid out in the newly chosen mode; this line
                // assumes noteRvAdapter is already set.
                noteRvAdapter.setStaggerMode(selectId);
                NoteDbUtils.refreshNoteFields(getRealm());
                getNotes();
            }
        });

        if (getZzBaseAct().isActVisible()) {
            DialogUtils.showViewDialog(getContext(), dialogView, true, null);
        }
    }

    /***
     * 时间线总行数
     */
    private void chooseTimeLines() {
        getZzBaseAct().showListDialog(getString(R.string.choose_time_lines), false, true, new String[]{"1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12"}, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The dialog index starts at 0 while the shown labels start at "1", so adding one
                // stores the line count the user picked, from 1 to 12.
                PrefsUtils.putInt2("sp_key_of_time_line_lines", which + 1);
                // Listeners pick up the new value from the preferences after this event, so the
                // value is written before the event is posted.
                EventBus.getDefault().post(new TimeLinesChangeEvent());
            }
        });
    }

    /***
     * 瀑布流行数
     */
    private void chooseToolLines() {
        getZzBaseAct().showListDialog(getString(R.string.choose_time_lines), false, true, new String[]{"1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12"}, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // As with time lines, the zero-based index is turned into a count from 1 to 12
                // before any listener reads it.
                PrefsUtils.putInt2("sp_key_of_stagger_lines", which + 1);
                EventBus.getDefault().post(new StaggerLinesChangeEvent());
            }
        });
    }


    /**
     * 复制选择的内容
     */
    private void copyContentWithFormat(boolean withOriginContent) {
        List<NoteSortBean> list = noteRvAdapter.getData();
        if (list != null) {
            StringBuilder content = new StringBuilder();
            boolean selected = false;
            for (NoteSortBean bean : list) {
                if (bean.isSelected()) {
                    if (withOriginContent) {
                        long id = bean.getId();
                        Note note = NoteDbUtils.getNoteById(getRealm(), id);
                        // A note that is selected but no longer in the database is skipped, though
                        // it still counts as a selection.
                        if(note != null){
                            content.append(note.getContent()).append("\n\n");
                        }
                    }else {
                        content.append(bean.getTitle()).append("\n\n");
                    }
                    selected = true;
                }
            }
            if (selected) {
                // Every entry ends with "\n\n", so the last two characters are cut off. For
                // example, entries "a" and "b" give "a\n\nb\n\n", which is copied as "a\n\nb".
                if (content.length() > 0) {
                    ClipboardUtils.copyToClipboard(getString(R.string.note_list_copy_content), content.substring(0, content.length() - 2));
                    ToastHelper.showShortToast(getString(R.string.copied));
                } else {
                    // This is reached when the selected rows were all missing from the database.
                    ToastHelper.showShortToast(getString(R.string.empty_content_cannot_be_copied));
                }
            } else {
                ToastHelper.showShortToast(getString(R.string.please_select_one_item));
            }
        }
    }

    /***
     * 复制为新笔记
     */
    private void copyToNewNote() {
        List<NoteSortBean> list = noteRvAdapter.getData();
        NoteSortBean choose = null;
        for (NoteSortBean bean : list) {
            if (bean.isSelected()) {
                choose = bean;
                break;
            }
        }
        if (choose != null) {
            long id = choose.getId();
            Note chosenNote = NoteDbUtils.getNoteById(getRealm(), id);
            if (chosenNote != null) {
                Note newNote = new Note();
                // The current time in milliseconds is used as the new primary key, and the style
                // rows below are linked to it.
                newNote.setId(System.currentTimeMillis());
                // A directory id of 0 falls back to the same default directory id that the field
                // starts with.
                if (dirId != 0) {
                    newNote.setDirId(dirId);
                } else {
                    newNote.setDirId(123L);
                }
                newNote.setTitle(chosenNote.getTitle());
                newNote.setContent(chosenNote.getContent());
                newNote.setPicFilePath(chosenNote.getPicFilePath());
                newNote.setFirstImgPath(chosenNote.getFirstImgPath());
                newNote.setPreviewContent(chosenNote.getPreviewContent());
                newNote.setCreateTimeMills(System.currentTimeMillis());
                newNote.setTimeMills(System.currentTimeMillis());
                newNote.setPassword(chosenNote.getPassword());
                newNote.setDate(DateTimeUtils.getCurrentDate());
                newNote.setTime(DateTimeUtils.getCurrentAmPmTime());
                newNote.setVoiceFilePath(chosenNote.getVoiceFilePath());
                newNote.setVoiceDuration(chosenNote.getVoiceDuration());
                newNote.setCustomColor(chosenNote.getCustomColor());
                newNote.setBgFilePath(chosenNote.getBgFilePath());
                newNote.setColorCode(chosenNote.getColorCode());
                newNote.setFirstLetter(chosenNote.getFirstLetter());
                newNote.setMarkdown(chosenNote.isMarkdown());
                newNote.setLevel(chosenNote.getLevel());
                // The copy is never marked as deleted, even if the source note is.
                newNote.setDelete(false);
                NoteDbUtils.insertNote(getRealm(), newNote);
                // Text styles are stored through LitePal rather than Realm, so they are looked up
                // by the source note id and saved again under the new id.
                List<NoteTextStyle> noteTextStyleList = LitePal.where("noteId = ?", id + "").find(NoteTextStyle.class);
                if (noteTextStyleList != null) {
                    for (NoteTextStyle noteTextStyle : noteTextStyleList) {
                        noteTextStyle.copyStyle(newNote.getId()).save();
                    }
                }
                ToastHelper.showShortToast(getString(2131887617));
                // The selection is cleared before the reload, so the reloaded list shows no rows
                // as selected.
                cancelSelect();
                getNotes();

            }
        }
    }

    /***
     * 统计可选择的笔记目录
     */
    private void countNoteDirsChoose(Realm realm) {
        // The last two arguments are the id to exclude (0) and the default directory id (123), the
        // same default used for new notes.
        NoteDirUtils.buildFilteredChooseDirs(realm, this, true, true, false, false, 0L, 123L);
    }


    /***
     * 批量导出TXT
     */
    private void exportTxtMulti(boolean b) {
        exportTxtMulti(b, false);
    }


}
