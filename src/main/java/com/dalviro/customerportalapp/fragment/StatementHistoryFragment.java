/*
 * Shows the signed-in account's billing statements as a scrolling list. onCreateView builds the
 * list and calls getData, which posts one request for all statements. The reply arrives in
 * onTaskComplete, which fills StatementAdapter, shows the empty-list text, opens the login dialog
 * or offers a retry. Each row's ViewHolder keeps its statement file so that a tap can open
 * StatementDetailActivity for that statement.
 */
package com.dalviro.customerportalapp.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalviro.customerportalapp.Log;
import com.dalviro.customerportalapp.R;
import com.dalviro.customerportalapp.activity.StatementDetailActivity;
import com.dalviro.customerportalapp.model.JSONUtil;
import com.dalviro.customerportalapp.model.User;
import com.dalviro.customerportalapp.model.customerportal.StatementHistory;
import com.dalviro.customerportalapp.net.http.HttpRequestMethod;
import com.dalviro.customerportalapp.net.http.HttpResponse;
import com.dalviro.customerportalapp.task.HttpTask;
import com.dalviro.customerportalapp.text.format.CurrencyFormatter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StatementHistoryFragment extends DefaultFragment {

    private static final String TAG = "StatementHistory";

    /**
     * Task id given to HttpTask and checked in onTaskComplete, so replies tagged with any other id
     * are ignored.
     */
    private static final int TASK_GET_STATEMENT_HISTORY = 1;

    private TextView tvNoStatements;
    private RecyclerView recyclerView;
    private StatementAdapter adapter;


    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view =  inflater.inflate(R.layout.fragment_statement_history, container, false);

        setTitle(R.string.title_statement_history);

        tvNoStatements = view.findViewById(R.id.tv_no_statements);

        recyclerView = view.findViewById(R.id.rv_statements);

        // Tells RecyclerView that its own size does not depend on the adapter's contents, so item
        // changes need not remeasure it.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        adapter = new StatementAdapter();
        recyclerView.setAdapter(adapter);

        // The loader stays visible until onTaskComplete hides it.
        showMenuLoader();
        getData();

        return view;
    }

    @Override
    public final void onTaskComplete(int taskId, HttpResponse httpResponse) {

        // The reply can arrive after the fragment has left its activity. Without this check,
        // getContext would return null and the views would be updated with no host.
        if (isAdded()) {

            hideMenuLoader();

            if (taskId == TASK_GET_STATEMENT_HISTORY) {
                // Only 200 goes on to parsing. 303 and 401 both open the login dialog instead, and
                // any other code shows the server's error and a retry option.
                switch (httpResponse.getResponseStatus().getCode()) {
                    case 200:
                        break;
                    case 303:
                    case 401:
                        openLoginDialog();
                        return;
                    default:
                        httpResponse.displayErrorAsToast(getContext());
                        showRetry();
                        return;
                }

                try {

                    JSONObject json = httpResponse.getBodyAsJsonObject();
                    JSONArray array = json.getJSONArray("rows");

                    // Each element of the rows array becomes one StatementHistory. A missing rows
                    // key or a parse failure lands in the catch below, which logs it and offers a
                    // retry.
                    List<StatementHistory> list = JSONUtil.toList(StatementHistory.class, array);

                    // An empty result leaves the adapter untouched and shows the no-statements
                    // text instead.
                    if (list.size() > 0) {
                        adapter.setStatementList(list);
                        // Scheduling the animation before notifying makes it play on the layout
                        // pass that the notify triggers.
                        recyclerView.scheduleLayoutAnimation();
                        adapter.notifyDataSetChanged();
                    } else {
                        tvNoStatements.setVisibility(View.VISIBLE);
                    }

                } catch (Exception e) {
                    Log.e(TAG, "GetStatementTask", e);
                    showRetry();
                }
            }
        }
    }

    @Override
    protected final void getData() {

        JSONObject json = new JSONObject();

        try {
            // Asks for every row in a single page: the limit is Integer.MAX_VALUE sent as the
            // string 2147483647, starting at offset 0.
            json.put("dataLimit", String.valueOf(Integer.MAX_VALUE));
            json.put("dataOffset", "0");
            json.put("dataOrder", "statement_date,false");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The route is formatted with the account name from the User singleton, and the reply
        // comes back to onTaskComplete under TASK_GET_STATEMENT_HISTORY.
        new HttpTask(HttpRequestMethod.POST, getString(R.string.route_statement_history, User.getInstance().getAccountName()))
                .jsonData(json)
                .listener(TASK_GET_STATEMENT_HISTORY, this)
                .execute();
    }

    public class StatementAdapter extends RecyclerView.Adapter<StatementAdapter.ViewHolder> {


        private List<StatementHistory> statementList;
        /**
         * getItemCount reports this cached value, not statementList.size(), and only
         * setStatementList updates it. A list handed to the constructor therefore yields zero rows
         * until setStatementList is called.
         */
        private int itemCount;


        StatementAdapter() {
            this(new ArrayList<StatementHistory>());
        }


        StatementAdapter(List<StatementHistory> statementList) {
            this.statementList = statementList;
        }


        /**
         * Replaces the list and its cached count. Callers must still notify the adapter, as
         * onTaskComplete does.
         */
        final void setStatementList(List<StatementHistory> statementList) {
            this.statementList = statementList;
            itemCount = statementList.size();
        }


        @NonNull
        @Override
        public final ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.statement, parent, false));
        }


        @Override
        public final void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            holder.bind(statementList.get(position));
        }


        @Override
        public final int getItemCount() {
            return itemCount;
        }


        class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {


            final TextView tvStatementDate;
            final TextView tvStatementAmount;
            final TextView tvStatementFile;
            /**
             * Set by bind, so a tap passes the file of whichever statement is currently bound.
             * Recycled holders overwrite it.
             */
            String statementFile;


            ViewHolder(@NonNull View itemView) {

                super(itemView);

                tvStatementDate = itemView.findViewById(R.id.tv_statement_date);
                tvStatementAmount = itemView.findViewById(R.id.tv_statement_amount);
                tvStatementFile = itemView.findViewById(R.id.tv_statement_file);

                itemView.setOnClickListener(this);
            }


            @Override
            public final void onClick(View view) {
                Intent intent = new Intent(getActivity(), StatementDetailActivity.class);
                intent.putExtra("statementFile", statementFile);
                startActivity(intent);
            }


            final void bind(StatementHistory statement) {

                String date = statement.getStatementDate();
                double amount = statement.getStatementTotal();
                statementFile = statement.getStatementFile();

                // The amount is shown through a dollar-sign CurrencyFormatter, and the date string
                // is shown as received.
                tvStatementFile.setText(getString(R.string.format_statement_file, statementFile));
                tvStatementAmount.setText(new CurrencyFormatter('$').format(amount));
                tvStatementDate.setText(date);
            }
        }
    }

    @Override
    public final void onResume() {
        // Runs each time the fragment resumes, such as on return from StatementDetailActivity, and
        // hides any loader dialog.
        hideLoaderDialog();
        super.onResume();
    }

}
