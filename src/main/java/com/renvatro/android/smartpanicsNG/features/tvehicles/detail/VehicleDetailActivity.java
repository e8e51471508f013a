/*
 * Shows one vehicle passed in by the launching intent, with a title that joins getNombre and
 * getPatente with " - " and a ViewPager whose tabs come from a VehiclePagerAdapter built for that
 * vehicle. onCreate reads the intent extras before calling initViews, because initViews
 * dereferences the vehicle field. The toolbar is set up last.
 */
package com.renvatro.android.smartpanicsNG.features.tvehicles.detail;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.renvatro.android.AlertaDelta2.R;
import com.renvatro.android.smartpanicsNG.domain.awcc.Vehicle;
import com.renvatro.android.smartpanicsNG.features.common.tabs.SlidingTabLayout;

import base.BaseActivity;

import ve.VehiclePagerAdapter;

public class VehicleDetailActivity extends BaseActivity {

    private static final String TAG = VehicleDetailActivity.class.getSimpleName();
    String vehiclesTitle;
    TextView titleView;
    SlidingTabLayout tabLayout;
    VehiclePagerAdapter pagerAdapter;
    protected Vehicle vehicle;

    protected int alarmTime;
    protected int gpsTime;

    /**
     * Needs the vehicle field already set: both the title text and the pager adapter read it.
     */
    protected void initViews()
    {
        titleView = findViewById(R.id.text_title);
        titleView.setText(vehicle.getNombre() + " - " + vehicle.getPatente());

        ViewPager viewPager = findViewById(R.id.pager);
        // The adapter receives the vehicle, the support fragment manager and this activity as its
        // context.
        pagerAdapter = new VehiclePagerAdapter(vehicle,getSupportFragmentManager(),this);
        viewPager.setAdapter(pagerAdapter);

        tabLayout = findViewById(R.id.sliding_tabs);
        tabLayout.setBackgroundColor(0xFFABABAB);
        tabLayout.setDividerColors(Color.WHITE);
        tabLayout.setFixed(true);
        tabLayout.setViewPager(viewPager);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.moviles_vehicle_detail_activity);
        Log.d(TAG, "onCreate");

        // The vehicle arrives serialized under "MOVIL_DATA". Both times fall back to 0 when their
        // extras are absent.
        vehicle = (Vehicle) getIntent().getSerializableExtra("MOVIL_DATA");
        gpsTime = getIntent().getIntExtra("TIEMPO_GPS",0);
        alarmTime = getIntent().getIntExtra("TIEMPO_ALARMA",0);

        vehiclesTitle = getString(R.string.my_vehicles);

        initViews();

        setupToolbar();
    }
}
