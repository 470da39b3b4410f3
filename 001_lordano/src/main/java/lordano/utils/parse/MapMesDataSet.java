/*
 * Holds a set of ellipsometry data maps and the film stacks assigned to map points. addFilmstack
 * stores a stack under its name and links the point to that name. getFilmstack falls back to the
 * stack stored under "default" when a point has no link. getFitFunc pairs a point's film stack
 * with measured values gathered from every map in insertion order.
 */
package lordano.utils.parse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

import lordano.core.Ellipsometry.ElliFitFunc;
import lordano.core.Ellipsometry.FilmStack;
import lordano.utils.UtilsLeo;

public class MapMesDataSet
{
	 List mapList=new ArrayList();
	 Map filmstacks = new HashMap();
	 Map filmstackNames;
	
	public void addMapData(ElliDataMap map)
	{
		this.mapList.add(map);
	}
	
	public List getMapList()
	{
		return this.mapList;
	}
	
	public void addDefaultFilmstack(FilmStack fs)
	{
		filmstacks.put("default",fs);
	}
	
	private String pointKey(int x, int y)
	{
		// Builds keys like "3_5" for x=3, y=5; the underscore keeps points such as (1,23) and
		// (12,3) apart.
		return (new StringBuffer()).append(String.valueOf(x)).append("_").append(String.valueOf(y)).toString();
	}
	
	public void addFilmstack(FilmStack fs, int x, int y)
	{
		String fsName = fs.getName();
		if (StringUtils.isEmpty(fsName)) {
			// An unnamed stack gets a name from the current count, e.g. "flm_2" when two stacks
			// are already stored.
			fsName = (new StringBuffer()).append("flm_").append(String.valueOf(filmstacks.size())).toString();
			fs.setName(fsName);
		}
		// If a stack with the same name is already stored, it is kept, and the point links to that
		// earlier stack.
		if (!filmstacks.containsKey(fsName))
			this.filmstacks.put(fsName, fs);
		if (filmstackNames == null)
			filmstackNames = new HashMap();
		filmstackNames.put(pointKey(x, y), fsName);
	}

	public FilmStack getFilmstack(int x, int y)
	{
		String fsName = "default";
		if (filmstackNames != null)
			fsName = (String) filmstackNames.get(pointKey(x, y));
		if (fsName == null)
			fsName = "default";
		return (FilmStack) filmstacks.get(fsName);
	}
	
	public double getPointData(int x, int y, int mapIndex, int paramIndex)
	{
		// mapIndex is the position at which addMapData added the map.
		ElliDataMap edm = (ElliDataMap)this.mapList.get(mapIndex);
		return edm.getDataValues(x,y)[paramIndex];
	}
	
	public double getPointData(int x, int y, int mapIndex, String parName)
	{
		ElliDataMap edm = (ElliDataMap)this.mapList.get(mapIndex);
		int paramIndex=UtilsLeo.containString(edm.getParameterNames(), parName);
		return edm.getDataValues(x,y)[paramIndex];
	}
	
	public ElliFitFunc getFitFunc(int x, int y)
	{
		FilmStack fs = getFilmstack(x, y);
		 List mesValues = new ArrayList();
		for (Iterator it = this.mapList.iterator(); it.hasNext(); )
		{
			 ElliDataMap edm = (ElliDataMap) it.next();
			 mesValues.addAll(Arrays.asList(edm.getMesValues(x,y)));
		}
		return new ElliFitFunc(fs, mesValues);
	}
	
}
