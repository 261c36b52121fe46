/*
 * Loads the list of classes from the API and shows it in a RecyclerView. Tapping a class requests
 * that class's books, and the result comes back through onResponse, which opens BookListActivity
 * with them. When there is no network, or the request fails, an error view is shown, and its
 * reload button repeats the request. selectedClassName is set on each tap and read when the book
 * response arrives. The back key closes the drawer first and only then asks before finishing.
 */
package com.garvavia.nctbteachersguide.activity

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.v4.view.GravityCompat
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.view.View

import com.garvavia.nctbteachersguide.R
import com.garvavia.nctbteachersguide.adapter.ClassListAdapter
import com.garvavia.nctbteachersguide.api.ApiInterface
import com.garvavia.nctbteachersguide.data.model.Book
import com.garvavia.nctbteachersguide.data.model.Class
import com.garvavia.nctbteachersguide.listener.OnBookResponseListener
import com.garvavia.nctbteachersguide.listener.OnItemClickListener
import com.garvavia.nctbteachersguide.utils.NetworkUtil
import com.garvavia.nctbteachersguide.utils.checkError

import kotlinx.android.synthetic.main.activity_main.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MainActivity : BaseActivity(), OnBookResponseListener {
    private lateinit var adapter: ClassListAdapter
    private lateinit var selectedClassName: String
    /**
     * The adapter holds this same list instance, so appending to it and calling
     * notifyDataSetChanged is enough to refresh the rows, and click positions index straight into
     * it.
     */
    private var classList = arrayListOf<Class>()
    private lateinit var mContext: Context

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is applied before super.onCreate so it is in effect when the window and
        // content view are built.
        setTheme(R.style.AppTheme_NoActionBar)
        super.onCreate(savedInstanceState)
        // Order matters: the adapter must exist before initView attaches it, and the listeners
        // need the views that setContentView creates.
        initVariable()
        initView()
        initListener()

        // Offline at start, no request is made; the loader runs briefly and then the network error
        // view appears.
        if (NetworkUtil.isNetworkAvailable())
            getClassList()
        else
            showFakeLoader()
    }

    private fun initVariable() {
        mContext = this
        adapter = ClassListAdapter(classList)
    }

    private fun initView() {
        setContentView(R.layout.activity_main)
        setSupportActionBar(toolbar)
        initDrawer()
        initBannerAd()
        initFullscreenAd()
        showBannerAd()
        rvClassList.setHasFixedSize(true)
        rvClassList.layoutManager = LinearLayoutManager(mContext)
        rvClassList.adapter = adapter
    }

    private fun initListener() {
        initBookResponseListener(this)
        adapter.setItemClickListener(object : OnItemClickListener {
            override fun onClick(position: Int) {
                // Stored before the request because onResponse reads this lateinit field to label
                // the next screen; a response arriving before any tap would fail on it.
                selectedClassName = classList[position].name
                if (NetworkUtil.isNetworkAvailable()) {
                    showLoader()
                    getBookList(classList[position].id)
                } else
                    NetworkUtil.showNetworkError(mContext)
            }
        })

        btnReload.setOnClickListener {
            if (NetworkUtil.isNetworkAvailable())
                getClassList()
            else
                showFakeLoader()
        }
    }

    private fun showNetworkError() {
        hideLoader()
        lytNoInternet.visibility = View.VISIBLE
        // Connectivity is checked again here. If the network is up, the failure is shown as a
        // server error; otherwise it is shown as a network error.
        if (NetworkUtil.isNetworkAvailable()) {
            ivNoNet.setImageResource(R.drawable.ic_error_outline)
            tvMessage.text = getString(R.string.server_error_message)
        } else {
            ivNoNet.setImageResource(R.drawable.ic_network_check)
            tvMessage.text = getString(R.string.network_error_message)
        }
    }

    // Shows the loader for a moment, then the error view
    private fun showFakeLoader() {
        lytNoInternet.visibility = View.GONE
        showLoader()

        // After 1500 ms showNetworkError runs; it hides the loader and picks the message by the
        // connectivity at that moment.
        Handler().postDelayed({
            showNetworkError()
        }, 1500)
    }

    override fun onBackPressed() {
        if (drawer_layout.isDrawerOpen(GravityCompat.START))
            drawer_layout.closeDrawer(GravityCompat.START)
        else
            showClosingDialog()
    }

    private fun showClosingDialog() {
        val builder = AlertDialog.Builder(mContext)

        builder.setTitle(getString(R.string.app_name))
        builder.setMessage("আপনি কি অ্যাপটি বন্ধ করতে চান?")

        builder.setPositiveButton("বন্ধ করুন") { dialogInterface: DialogInterface, which: Int ->
            finish()
        }

        builder.setNegativeButton("বাদ দিন") { dialogInterface: DialogInterface, which: Int ->
            dialogInterface.dismiss()
        }

        val dialog = builder.create()
        // The dialog's buttons exist only once it is shown, so their text size is set in the show
        // listener and not on the builder.
        dialog.setOnShowListener { dialogInterface ->
            (dialogInterface as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).textSize = 18f
            dialogInterface.getButton(AlertDialog.BUTTON_NEGATIVE).textSize = 18f
        }
        dialog.show()
    }

    /**
     * Called with the book list for the class tapped last; the list is copied into an ArrayList so
     * it can be passed as a parcelable array extra.
     */
    override fun onResponse(data: List<Book>) {
        hideLoader()
        startActivity(
            Intent(mContext, BookListActivity::class.java)
                .putExtra("class_name", selectedClassName)
                .putParcelableArrayListExtra("bangla_book_list", ArrayList(data))
        )
        countNormalClick()
    }

    override fun onFailure() {
        // Skipped while the activity is finishing, so no error UI is started for a screen that is
        // closing.
        if (!isFinishing)
            checkError(mContext)
    }

    private fun getClassList() {
        lytNoInternet.visibility = View.GONE
        showLoader()
        // Runs asynchronously; the loader stays visible until one of the two callbacks runs.
        ApiInterface.instance.getClassList().enqueue(object : Callback<List<Class>> {
            override fun onResponse(call: Call<List<Class>>?, res: Response<List<Class>>?) {
                hideLoader()
                // A null response only hides the loader, leaving the list unchanged and the error
                // view hidden.
                if (res != null) {
                    if (res.isSuccessful) {
                        res.body()?.let {
                            // Appends rather than replaces, so the list grows by the size of each
                            // successful response body.
                            classList.addAll(it)
                            adapter.notifyDataSetChanged()
                        }
                    } else
                        showNetworkError()
                }
            }

            override fun onFailure(call: Call<List<Class>>?, t: Throwable?) {
                showNetworkError()
            }
        })
    }
}
