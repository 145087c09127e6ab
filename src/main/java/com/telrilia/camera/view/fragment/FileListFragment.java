/*
 * Lists the camera files of one category, fetched through CmdManager, in a sticky-header grid with
 * the newest first, and lets the user open or delete them. The type comes from the arguments in
 * onCreate. onCreateView builds the adapter and, on first creation, starts LoadFilesTask, which
 * fetches the names off the main thread, parses each into a FileBean with times read from the
 * name, sorts them and hands the list to the adapter. mFileList is shared by the adapter, the
 * click handlers, the delete paths and the task. The host must be a PlaybackActivityNew
 * implementing OnListFragmentInteractionListener, since the task and the parser call back into it.
 */
package com.telrilia.camera.view.fragment;

import android.app.Fragment;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.telrilia.camera.R;
import com.telrilia.camera.bean.FileBean;
import com.telrilia.camera.manager.CmdManager;
import com.telrilia.camera.util.Cmd_Const;
import com.telrilia.camera.util.LogUtils;
import com.telrilia.camera.view.activity.PlaybackActivityNew;
import com.telrilia.camera.view.adapter.FileListHeaderGridAdapter;
import com.telrilia.camera.view.customview.MyDialog;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the {@link OnListFragmentInteractionListener}
 * interface.
 */
public class FileListFragment extends Fragment {

    private static final String ARG_TYPE = "VIDEO_TYPE";
    private static final String ARG_COLUMN_COUNT = "column-count";
    /**
     * File category from the arguments, matched against the Cmd_Const file types in loadFiles and
     * copied into each FileBean; it stays 0 when no arguments were set.
     */
    private int videotype = 0;
    private OnListFragmentInteractionListener mListener;
    private FileListHeaderGridAdapter mAdapter;
    private StickyGridHeadersGridView recyclerView;
    /**
     * Backing list shared with the adapter; it is null until onCreateView or the loading task sets
     * it, and loadFiles replaces it as a whole.
     */
    private List<FileBean> mFileList;
    /**
     * Raw names from the camera. Once set, the load methods reuse it instead of asking CmdManager
     * again.
     */
    private List<String> nameList = null;

    public static FileListFragment newInstance(ArrayList<String> files, int type) {
        FileListFragment fragment = new FileListFragment();
        Bundle args = new Bundle();
        args.putStringArrayList(ARG_COLUMN_COUNT, files);
        args.putInt(ARG_TYPE, type);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public FileListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            videotype = getArguments().getInt(ARG_TYPE);
        }
    }

    /**
     * Runs on the background thread of LoadFilesTask. A type that matches no case leaves nameList
     * as it was, so with nothing cached mFileList becomes null and the adapter is given a null
     * list.
     */
    private void loadFiles(int videotype) {
        switch (videotype) {
            case Cmd_Const.FILE_TYPE_VIDEO_FRONT:
                loadVideoFront();
                break;
            case Cmd_Const.FILE_TYPE_LOCK:
                loadVideoLock();
                break;
            case Cmd_Const.FILE_TYPE_PICTURE:
                loadPhoto();
                break;
            case Cmd_Const.FILE_TYPE_VIDEO_AFTER:
                loadVideoAfter();
                break;
        }

        mFileList = nameListToFileList(nameList);

        //再次排序，保证排序的准确性
        if (mFileList != null)
            Collections.sort(mFileList, new ComparatorValues());
    }

    /**
     * Removes the first entry whose name equals filename, and ignores null or empty names. Leaving
     * the loop right after the removal keeps the for-each iterator from advancing over a modified
     * list, which would throw ConcurrentModificationException.
     */
    public void delItem(String filename) {
        Log.e("delItem", "" + filename);
        if (TextUtils.isEmpty(filename)) {
            return;
        }
        if (mFileList != null && mFileList.size() >= 1) {
            for (FileBean item : mFileList) {
                if (item.fileName.equals(filename)) {
                    mFileList.remove(item);
                    mAdapter.notifyDataSetChanged();
                    break;
                }
            }
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Appends only once the adapter exists, that is after onCreateView; any exception from the add
     * or the refresh is printed and swallowed.
     */
    public void addItem(FileBean file) {
        if (mAdapter != null) {
            try {
                mFileList.add(file);
                mAdapter.notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void loadVideoFront() {
        LogUtils.d("开始获取前录");
        if (nameList == null)
            nameList = CmdManager.getInstance().getVideoFront(null);
    }

    private void loadVideoAfter() {
        LogUtils.d("开始获取后录");
        if (nameList == null)
            nameList = CmdManager.getInstance().getVideoAfter(null);
    }

    private void loadPhoto() {
        if (nameList == null)
            nameList = CmdManager.getInstance().getPhoto(null);
    }

    private void loadVideoLock() {
        if (nameList == null)
            nameList = CmdManager.getInstance().getVideoLock(null);
    }

    /**
     * Null in gives null out. Names that yield no FileBean are logged and dropped, so the result
     * can be shorter than the input.
     */
    private List<FileBean> nameListToFileList(List<String> nameList) {
        if (nameList == null) {
            return null;
        }
        List<FileBean> files = new ArrayList<FileBean>();
        FileBean file = null;
        for (String name : nameList) {
            file = nameToFileBean(name);
            if (file != null) {
                files.add(file);
            } else {
                LogUtils.e("file == null");
            }
        }
        return files;
    }

    /**
     * Host activity, set in onCreateView before the first load starts; the parser uses it for
     * toasts and the task uses it for the loading dialog.
     */
    PlaybackActivityNew playbackActivity;

    /**
     * Builds a FileBean from a name. Without super wifi a name needs at least 34 characters: chars
     * 4 to 17 hold the start time and chars 19 to 32 the end time, both as yyyyMMddHHmmss. Shorter
     * names, and names whose times or duration fail to parse, get the current time instead and are
     * still returned.
     */
    private FileBean nameToFileBean(String name) {
        FileBean file = new FileBean();
        file.fileName = name;
        file.fileType = videotype;
        boolean isSupperWifi = CmdManager.getInstance().isSupperWifi();
        int offset = 0;
        // With super wifi the offset of 15 moves the end time to chars 4 to 17, and the duration
        // comes from chars 19 to 21 as a number, so "060" gives 60; such names need 22 characters.
        if (isSupperWifi) {
            offset = 15;
        }
        if (file.fileName.length() >= (isSupperWifi ? 22 : 34)) {
            String date = null;
            if (!isSupperWifi) {
                date = name.substring(4, 18);
            }
            String endDayTime = name.substring(19 - offset, 33 - offset);
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
            Date startDate = null, endDate = null;
            try {
                if (!isSupperWifi) {
                    startDate = format.parse(date);
                }
                endDate = format.parse(endDayTime);
            } catch (ParseException e) {
                e.printStackTrace();
                // On a parse failure the file is kept with the current time rather than dropped,
                // after a toast that names it.
                playbackActivity.showToast(getString(R.string.get_file_time_error) + " " + file.fileName);
                initDefautTime(file);
                return file;
            }
            long startTime = -1;
            if (!isSupperWifi) {
                startTime = startDate.getTime();
            }

            file.dayTime = endDate.getTime();//此处也是文件创建时间。

            if (!isSupperWifi) {
                // Duration in seconds is end minus start: two times one minute apart give 60000
                // ms, so 60.
                file.duration = (int) (file.dayTime - startTime) / 1000;
            } else {
                try {
                    file.duration = Integer.parseInt(name.substring(19, 22));
                } catch (NumberFormatException e) {
                    playbackActivity.showToast(getString(R.string.get_file_time_error) + " " + file.fileName);
                    initDefautTime(file);
                    return file;
                }
            }
        } else {
            initDefautTime(file);
        }
        if (file.fileType != videotype) {
            return null;
        }
        return file;
    }

    /**
     * Fills the date fields and dayTime from the current clock; month is Calendar's zero-based
     * value, so January is stored as 0.
     */
    private void initDefautTime(FileBean file) {
        file.year = Calendar.getInstance().get(Calendar.YEAR);
        file.month = Calendar.getInstance().get(Calendar.MONTH);
        file.day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        file.hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        file.minute = Calendar.getInstance().get(Calendar.MINUTE);
        file.sencond = Calendar.getInstance().get(Calendar.SECOND);
        file.dayTime = Calendar.getInstance().getTimeInMillis();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.synmoon_file_list_fragment_base, container, false);
        // Set the adapter
        recyclerView = (StickyGridHeadersGridView) view.findViewById(R.id.id_Headrs_GridView);
        // The adapter is built from mFileList as it stands, which is null on first creation;
        // LoadFilesTask later supplies the list through setList.
        mAdapter = new FileListHeaderGridAdapter(getActivity(), mFileList);

        recyclerView.setAdapter(mAdapter);
        recyclerView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                LogUtils.d("recyclerView onItemClick mListener ==null " + (mListener == null));
                // position indexes mFileList directly, so this relies on the adapter showing items
                // in mFileList order.
                if (mListener != null) {
                    // Notify the active callbacks interface (the activity, if the
                    // fragment is attached to one) that an item has been selected.
                    mListener.onListFragmentInteraction(mFileList.get(position));
                }
            }
        });

        recyclerView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Kept in a field because the delete dialog reads it only when OK is pressed.
                selectFile = mFileList.get(position);
                showDeleteFile();
                // Returning true consumes the long press, so the plain item click is not also
                // delivered.
                return true;
            }
        });

        // Must be set before update() below, because the task's onPreExecute and the name parser
        // call into it.
        playbackActivity = (PlaybackActivityNew) getActivity();

        // Only the first view creation loads. When mFileList already exists, as when the view is
        // rebuilt, the existing list is shown without fetching again.
        if (mFileList == null) {
            mFileList = new ArrayList<FileBean>();
            update();
        }
        return view;
    }

    private MyDialog myDialog;
    private FileBean selectFile = null;

    /**
     * The dialog and its listener are created once and reused. The OK handler reads selectFile
     * when pressed, so it deletes the file from the most recent long press.
     */
    public void showDeleteFile() {
        if (myDialog == null) {
            myDialog = new MyDialog(getActivity());
            myDialog.setContent(R.string.confirm_delete_file);
            myDialog.setOnFloatWindonsClickLinteners(new MyDialog.OnFloatWindonsClickLinteners() {
                @Override
                public void onOk(View v) {
                    deleteFile(selectFile);
                    return;
                }

                @Override
                public void onCancel(View v) {
                }
            });
        }
        myDialog.show();
    }

    private void deleteFile(FileBean file) {
        // Rear videos are deleted with the front video type, so deleteVideo gets
        // FILE_TYPE_VIDEO_FRONT for both; other types pass through unchanged.
        int type = file.fileType == Cmd_Const.FILE_TYPE_VIDEO_FRONT || file.fileType == Cmd_Const.FILE_TYPE_VIDEO_AFTER ? Cmd_Const.FILE_TYPE_VIDEO_FRONT : file.fileType;
        // The entry leaves the list only if the camera reports success; on failure the list stays
        // as it is and only a toast shows.
        if (CmdManager.getInstance().deleteVideo(file.fileName, type)) {
            mFileList.remove(file);
            mAdapter.notifyDataSetChanged();
            Toast.makeText(getActivity(), R.string.delete_sucess, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getActivity(), R.string.delete_fail, Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getActivity() instanceof OnListFragmentInteractionListener) {
            mListener = (OnListFragmentInteractionListener) getActivity();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host that does not implement the listener fails at once with a
        // RuntimeException.
        if (context instanceof OnListFragmentInteractionListener) {
            mListener = (OnListFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(FileBean file);

        void onDownLoad(FileBean file);

        void onDelete(FileBean file);
    }

    /**
     * Starts a new load on each call, though the fetch reuses nameList if it is already cached.
     */
    private void update() {
        new LoadFilesTask(getActivity()).execute();

    }

    class LoadFilesTask extends AsyncTask<Void, Integer, Integer> {
        private Context context;

        LoadFilesTask(Context context) {
            this.context = context;

        }

        @Override
        protected void onPreExecute() {
            // The loading dialog is shown only while the activity is not finishing, and it is
            // closed automatically after 10000 ms if the load takes longer.
            if (!playbackActivity.isFinishing()) {
                playbackActivity.showLoadingDialog();
                playbackActivity.timeOutCloseLoadingDialog(10000);

            }
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // Fetching, parsing and sorting all happen here, off the main thread; the null result
            // is not used.
            loadFiles(videotype);
            return null;
        }

        @Override
        protected void onPostExecute(Integer result) {

            if (!playbackActivity.isFinishing()) {
                playbackActivity.dismisLoadingDialog();
            }
            // The adapter gets the list that loadFiles assigned, replacing the empty one from
            // onCreateView.
            mAdapter.setList(mFileList);
            mAdapter.notifyDataSetChanged();
            LogUtils.d("刷新列表");

        }

    }

    /**
     * Orders by dayTime, latest first. Equal times compare as 0, so Collections.sort, being
     * stable, keeps them in fetched order.
     */
    public static final class ComparatorValues implements Comparator<FileBean> {
        @Override
        public int compare(FileBean p1, FileBean p2) {
            if (p2.dayTime > p1.dayTime)// 如果 p2 时间比 p1 晚，p2 在前 p1 在后，返回 1
            {
                return 1;
            } else if (p2.dayTime < p1.dayTime) {
                return -1;
            } else {
                return 0;
            }
        }
    }
}
