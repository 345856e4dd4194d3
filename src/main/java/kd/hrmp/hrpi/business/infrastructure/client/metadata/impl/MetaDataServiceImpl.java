/*
 * Reads form design records from the metadata database with one fixed SQL query and returns each
 * row as a map with the keys "id" and "number". Every row is logged before the list is returned,
 * and nothing is cached between calls.
 */
package kd.hrmp.hrpi.business.infrastructure.client.metadata.impl;

import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hrmp.hrpi.business.infrastructure.client.metadata.IMetaDataService;

public class MetaDataServiceImpl implements IMetaDataService {

    private final static Log LOGGER = LogFactory
            .getLog(MetaDataServiceImpl.class);


    @Override
    public List<Map<String, String>> getEntityNumber() {
        StringBuilder sql = new StringBuilder("select tmf.fid as FID, tmf.fnumber as FNUMBER ");
        sql.append("from t_meta_formdesign tmf ");
        sql.append("join t_meta_bizapp tmb ");
        // Matches forms whose app is the given app id or any app whose master is that app id.
        sql.append("on tmf.fbizappid = tmb.fid and (tmb.fmasterid = '0QO140ANVBBZ' or tmb.fid = '0QO140ANVBBZ') ");
        sql.append("where tmf.ftype = '0' and tmf.fmodeltype = 'BaseFormModel'");

        // The result-set handler collects every row in order, so a query with no matches gives an
        // empty list, never null.
        return HRDBUtil.query(DBRoute.meta, sql.toString(), null,
                rs -> {
                    List<Map<String, String>> listDB = Lists.newArrayListWithExpectedSize(10);
                    while (rs.next()) {
                        Map<String, String> tempMap = new HashMap<>();
                        // Values are read by the uppercase aliases declared in the select clause.
                        tempMap.put("id", rs.getString("FID"));
                        tempMap.put("number", rs.getString("FNUMBER"));
                        listDB.add(tempMap);
                    }
                    LOGGER.info("MetaDataServiceImpl getEntityNumber list：{}", listDB);
                    return listDB;
                }
        );
    }
}
