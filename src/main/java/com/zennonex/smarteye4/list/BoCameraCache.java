/*
 * Reads and writes the camera list cached in a local ORMLite table. Rows are found by the sn
 * column and split by a type column holding "admin", "camera" or "access". A camera's group is
 * kept in the screenshot column: an empty string means ungrouped, and any other value is the name
 * of its group. Every instance shares one static DAO, set on first construction. The sn-grouped
 * list queries show each camera once even when it has several rows. Builder queries print
 * SQLExceptions and return null, 0 or nothing, while direct dao calls let the
 * RuntimeExceptionDao's runtime exceptions propagate.
 */
package com.zennonex.smarteye4.list;

import android.content.Context;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.zennonex.smarteye4.list.model.CameraCache;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * 摄像机列表本地数据库BO
 * 
 * 
 */
public class BoCameraCache {

	protected CacheDBHelper cacheDataHelper = null;

	public static RuntimeExceptionDao<CameraCache, Integer> dao;

	private Context mContext;

	public BoCameraCache(Context context) {
		this.mContext = context;

		// The DAO is static, so the helper is looked up only while it is still unset.
		if (dao == null) {
			dao = this.getCacheHelper().getCameraCacheDao();
		}
	}

	protected CacheDBHelper getCacheHelper() {
		if (cacheDataHelper == null) {
			cacheDataHelper = OpenHelperManager.getHelper(mContext,
					CacheDBHelper.class);
		}
		return cacheDataHelper;
	}

	public long count() {
		return dao.countOf();

	}

	/**
	 * Counts rows of any type with this sn.
	 */
	public boolean exist(String sn) {
		long result = 0;
		try {
			result = dao.queryBuilder().where()
					.eq("sn", sn).countOf();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return result > 0;
	}

	/**
	 * Counts only rows typed "camera", so an sn present only as "admin" gives false.
	 */
	public boolean existForCamera(String sn) {
		long result = 0;
		try {
			result = dao
					.queryBuilder()
					.where()
					.eq("sn", sn)
					.and()
					.eq("type",
							"camera").countOf();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return result > 0;
	}

	/**
	 * Renames every row carrying this sn, whatever its type or username.
	 */
	public void updateName(String sn, String name) {
		try {
			UpdateBuilder<CameraCache, Integer> updateBuilder = dao
					.updateBuilder();

			updateBuilder.updateColumnValue(
					"cameraName", name).where()
					.eq("sn", sn);
			updateBuilder.update();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Dissolves a group: every row whose screenshot equals groupName is reset to "", so the
	 * ungrouped queries pick those cameras up again.
	 */
	public void updateGroup(String groupName) {
		try {
			UpdateBuilder<CameraCache, Integer> updateBuilder = dao
					.updateBuilder();

			updateBuilder.updateColumnValue(
					"screenshot", "").where()
					.eq("screenshot",
							groupName);
			updateBuilder.update();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Moves every row of this sn into groupName, replacing any earlier group. Passing "" ungroups
	 * the camera.
	 */
	public void updateGroup(String groupName, String sn) {
		try {
			UpdateBuilder<CameraCache, Integer> updateBuilder = dao
					.updateBuilder();

			updateBuilder.updateColumnValue(
					"screenshot", groupName)
					.where().eq("sn", sn);
			updateBuilder.update();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * One row per distinct non-empty screenshot value, in descending order; each returned row's
	 * screenshot holds a group name.
	 */
	public List<CameraCache> getGroupName() {
		List<CameraCache> list = null;
		try {
			list = dao
					.queryBuilder()
					.groupBy("screenshot")
					.orderBy("screenshot", false)
					.where()
					.ne("screenshot",
							"").query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * The same as getGroupName, but only groups that contain at least one "admin" row.
	 */
	public List<CameraCache> getAdminGroupName() {
		List<CameraCache> list = null;
		try {
			list = dao
					.queryBuilder()
					.groupBy("screenshot")
					.orderBy("screenshot", false)
					.where()
					.ne("screenshot",
							"")
					.and()
					.eq("type",
							"admin")
					.query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return list;
	}

	public List<CameraCache> getCameraByGroup(String group, String keyword) {
		List<CameraCache> list = null;

		// A null or empty keyword falls back to the unfiltered overload.
		if (keyword == null || keyword.equals("")) {
			list = getCameraByGroup(group);
		} else {
			try {
				// The keyword may appear anywhere in sn. For example, "12" matches "AB123".
				list = dao
						.queryBuilder()
						.groupBy("sn")
						.orderBy("status",
								false)
						.orderBy("cameraName",
								true)
						.where()
						.eq("screenshot",
								group).and()
						.like("sn", "%" + keyword + "%")
						.query();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}

		return list;
	}

	/**
	 * Lists each camera in the group once, ordered by status descending and then cameraName
	 * ascending.
	 */
	public List<CameraCache> getCameraByGroup(String group) {
		List<CameraCache> list = null;
		try {
			list = dao
					.queryBuilder()
					.groupBy("sn")
					.orderBy("status",
							false)
					.orderBy("cameraName",
							true)
					.where()
					.eq("screenshot",
							group).query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * Ungrouped "admin" rows whose sn contains keyword; an empty keyword delegates to the
	 * no-argument form.
	 */
	public List<CameraCache> getCanGroupCamera(String keyword) {
		List<CameraCache> list = null;
		if (keyword == null || keyword.equals("")) {
			list = getCanGroupCamera();
		} else {
			try {
				list = dao
						.queryBuilder()
						.groupBy("sn")
						.orderBy("status",
								false)
						.orderBy("cameraName",
								true)
						.where()
						.eq("screenshot",
								"")
						.and()
						.eq("type",
								"admin").and()
						.like("sn", "%" + keyword + "%")
						.query();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return list;
	}

	/**
	 * Ungrouped rows limited to type "admin", unlike getNoGroupCamera, which takes any type.
	 */
	public List<CameraCache> getCanGroupCamera() {
		List<CameraCache> list = null;
		try {
			list = dao
					.queryBuilder()
					.groupBy("sn")
					.orderBy("status",
							false)
					.orderBy("cameraName",
							true)
					.where()
					.eq("screenshot",
							"")
					.and()
					.eq("type",
							"admin").query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * Ungrouped rows of any type whose sn contains keyword.
	 */
	public List<CameraCache> getNoGroupCamera(String keyword) {
		List<CameraCache> list = null;
		if (keyword == null || keyword.equals("")) {
			list = getNoGroupCamera();
		} else {
			try {
				list = dao
						.queryBuilder()
						.groupBy("sn")
						.orderBy("status",
								false)
						.orderBy("cameraName",
								true)
						.where()
						.eq("screenshot",
								"").and()
						.like("sn", "%" + keyword + "%")
						.query();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return list;
	}

	/**
	 * Every row with an empty screenshot, one per sn, in the usual status-then-name order.
	 */
	public List<CameraCache> getNoGroupCamera() {
		List<CameraCache> list = null;
		try {
			list = dao
					.queryBuilder()
					.groupBy("sn")
					.orderBy("status",
							false)
					.orderBy("cameraName",
							true)
					.where()
					.eq("screenshot",
							"").query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * The whole table collapsed to one row per sn, with no filter.
	 */
	public List<CameraCache> getUniqueList() {
		List<CameraCache> list = null;
		try {
			list = dao
					.queryBuilder()
					.groupBy("sn")
					.orderBy("status",
							false)
					.orderBy("cameraName",
							true)
					.query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * Only rows with status 0, one per sn, without ordering.
	 */
	public List<CameraCache> getRedUniqueList() {
		List<CameraCache> list = null;
		try {
			list = dao.queryBuilder()
					.groupBy("sn")
					.where()
					.eq("status", 0).query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return list;
	}

	public CameraCache getById(int id) {
		return dao.queryForId(id);
	}

	/**
	 * No grouping: every row for the sn is returned, one per username and type.
	 */
	public List<CameraCache> getListBySn(String sn) {
		return dao.queryForEq("sn", sn);
	}

	public List<CameraCache> getListBySnForAdmin(String sn) {
		List<CameraCache> list = null;
		try {
			list = dao
					.queryBuilder()
					.where()
					.eq("sn", sn)
					.and()
					.eq("type",
							"admin").query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * One row per username that holds this sn.
	 */
	public List<CameraCache> getListBySnForUsername(String sn) {
		List<CameraCache> list = null;
		try {
			list = dao
					.queryBuilder()
					.groupBy("username")
					.where()
					.eq("sn", sn)
					.query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * Every "admin" row, not collapsed by sn.
	 */
	public List<CameraCache> getListByAdmin() {
		List<CameraCache> list = null;
		try {
			list = dao.queryBuilder().where()
					.eq("type", "admin")
					.query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return list;
	}

	public List<CameraCache> getListByUsername(String username) {
		List<CameraCache> list = null;
		try {
			list = dao.queryBuilder().where()
					.eq("username", username).query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * At most the rows of this one sn under this one username.
	 */
	public List<CameraCache> getListByUsername(String username, String sn) {
		List<CameraCache> list = null;
		try {
			list = dao
					.queryBuilder()
					.where()
					.eq("sn", sn)
					.and()
					.eq("username",
							username).query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * Every "camera" row, not collapsed by sn.
	 */
	public List<CameraCache> getListForCamera() {
		List<CameraCache> list = null;
		try {
			list = dao.queryBuilder().where()
					.eq("type", "camera")
					.query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * Applies the name, status and ip of each list element to every row with the same sn, all
	 * inside a single callBatchTasks call. Any exception is printed and not thrown again.
	 */
	public void updateBatchTask(final List<CameraCache> list) {
		try {
			dao.callBatchTasks(new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					for (CameraCache cam : list) {

						// A fresh builder per camera keeps one camera's values and WHERE clause
						// from leaking into the next.
						UpdateBuilder<CameraCache, Integer> updateBuilder = dao
								.updateBuilder();
						updateBuilder.updateColumnValue(
								"cameraName",
								cam.getCameraName());
						updateBuilder.updateColumnValue(
								"status", cam.getStatus());
						updateBuilder.updateColumnValue(
								"ip", cam.getIp());
						updateBuilder.where().eq("sn",
								cam.getSn());
						updateBuilder.update();

					}
					return null;
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Matches on the model's id, not on sn.
	 */
	public int update(CameraCache model) {
		return dao.update(model);
	}

	/**
	 * Returns the number of rows changed: 0 when no row has this sn or when the update fails.
	 */
	public int updateBySN(String cameraName, int status, String sn, String ip) {
		int result = 0;
		try {
			UpdateBuilder<CameraCache, Integer> updateBuilder = dao
					.updateBuilder();
			updateBuilder.updateColumnValue(
					"cameraName", cameraName);
			updateBuilder.updateColumnValue(
					"status", status);
			updateBuilder.updateColumnValue(
					"ip", ip);
			updateBuilder.where().eq("sn", sn);
			result = updateBuilder.update();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Retypes every row in bulk. For example, updateType("camera", "admin") turns all camera rows
	 * into admin rows.
	 */
	public int updateType(String oldType, String newType) {
		int result = 0;
		try {
			UpdateBuilder<CameraCache, Integer> updateBuilder = dao
					.updateBuilder();
			updateBuilder.updateColumnValue("type", newType)
					.where().eq("type", oldType);
			result = updateBuilder.update();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return result;
	}


	/**
	 * Inserts each element as a new row without checking for an existing sn; the sn-grouped
	 * queries hide the repeats.
	 */
	public void addBatchTask(final List<CameraCache> list) {
		try {
			dao.callBatchTasks(new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					for (CameraCache cam : list) {
						dao.create(cam);
					}
					return null;
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public int add(CameraCache model) {
		return dao.create(model);
	}

	public int delById(int id) {
		return dao.deleteById(id);
	}

	/**
	 * Deletes only the "admin" rows of this sn, keeping its other types.
	 */
	public int delBySnForAdmin(String sn) {
		int result = 0;
		try {
			DeleteBuilder<CameraCache, Integer> deleteBuilder = dao
					.deleteBuilder();
			deleteBuilder.where().eq("type", "admin")
					.and()
					.eq("sn", sn);
			result = deleteBuilder.delete();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Deletes only the "camera" rows of this sn.
	 */
	public int delBySnForCamera(String sn) {
		int result = 0;
		try {
			DeleteBuilder<CameraCache, Integer> deleteBuilder = dao
					.deleteBuilder();
			deleteBuilder.where().eq("type", "camera")
					.and()
					.eq("sn", sn);
			result = deleteBuilder.delete();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return result;
	}

    /**
     * Deletes every row of this username, of every type.
     */
    public int delByUsername(String username)
    {
    	int result = 0;
        try
        {
            DeleteBuilder<CameraCache, Integer> deleteBuilder = dao.deleteBuilder();
            deleteBuilder.where().eq("username", username);
            result = deleteBuilder.delete();
        }
        catch (SQLException e)
        {
        	 e.printStackTrace();
        }
        return result;
    }
    
	public int delForAdmin() {
		int result = 0;
		try {
			DeleteBuilder<CameraCache, Integer> deleteBuilder = dao
					.deleteBuilder();
			deleteBuilder.where() .eq("type", "admin");
			result = deleteBuilder.delete();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Removes "admin" rows whose sn is not in snArr. For example, admin rows A, B and C with snArr
	 * {A, C} lose B.
	 */
	public int delForAdminNotInSn(String[] snArr) {
		int result = 0;
		// A null or empty array deletes nothing and returns 0; delForAdmin is the call that clears
		// every admin row.
		if (snArr != null && snArr.length > 0) {
			try {
				DeleteBuilder<CameraCache, Integer> deleteBuilder = dao
						.deleteBuilder();
				// A single sn goes through the varargs notIn and several go through a List; both
				// build a NOT IN on sn.
				if (snArr.length == 1) {
					deleteBuilder
						.where()
						.eq("type",
								"admin")
						.and()
						.notIn("sn",
								snArr[0]);
				} else {
					deleteBuilder
						.where()
						.eq("type",
								"admin")
						.and()
						.notIn("sn",
								Arrays.asList(snArr));
				}
				result = deleteBuilder.delete();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Within one username's "access" rows, removes those whose sn is not in snArr; a null or empty
	 * array deletes nothing.
	 */
	public int delForUsernameNotInSn(String username, String[] snArr) {
		int result = 0;
		if (snArr != null && snArr.length > 0) {
			try {
				DeleteBuilder<CameraCache, Integer> deleteBuilder = dao
						.deleteBuilder();
				deleteBuilder
						.where()
						.eq("username", username)
						.and()
						.eq("type",
								"access")
						.and()
						.notIn("sn",
								Arrays.asList(snArr));
				result = deleteBuilder.delete();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Removes every "camera" row and returns the count deleted.
	 */
	public int delForCamera() {
		int result = 0;
		try {
			DeleteBuilder<CameraCache, Integer> deleteBuilder = dao
					.deleteBuilder();
			deleteBuilder.where().eq("type",
					"camera");
			result = deleteBuilder.delete();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return result;
	}

}
